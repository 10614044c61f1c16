package com.talrero.rtl.event;

import com.talrero.rtl.event.ecs.ECS;
import com.talrero.rtl.event.ecs.ILogSupport;

import java.rmi.dgc.VMID;

import javax.servlet.http.HttpServletRequest;

/**
 * A state change in the system.
 * <br><br>Event means any information that might be interesting to the parties
 * willing to track changes in the system behavior.
 */
public class Event
implements IEvent {

  /**
   * When event object was raised. 
   */
  private long m_timestamp = 0;

  /**
   * VM where this event was first raised
   */
  private VMID m_vmid = null;
  
  /**
   * IP address that triggered this event
   * Thread-locally retrieved from ECS HttpServletRequest object. If null, the IP will not be set
   */
  private String m_sourceIP; 
  
  /**
   * jcr session ID associated with this event
   */
  private String m_jcrSessionID = null;

  /**
   * jcr session userdata associated with this event
   */
  private String m_jcrSessionUserData = null;
  
  /**
   * Current VMID
   */
  private static VMID s_vmid = new VMID();
  
  /**
   * Instance of delivery service
   */
  private static DeliveryService s_deliveryService = DeliveryService
      .getInstance();
  
  /**
   * Timestamp 0 and null VMID mark the event as not yet raised. The source IP comes from the
   * current thread's request, when there is a container and a request.
   */
  protected Event() {
    if(ECS.getECS()!=null){
      HttpServletRequest request = (HttpServletRequest)ECS.getECS().getThreadLocalStorage(CURRENT_REQUEST_KEY);
      if(request!=null){
        m_sourceIP = request.getRemoteAddr();
      }
    }
  }

  /**
   * Keeps timestamp, VMID and JCR session ID but not the session user data. The source IP comes
   * from the current thread's request, not from another. A copy of a raised event cannot be raised
   * again.
   */
  protected Event(Event another) {
    m_timestamp = another.m_timestamp;
    m_vmid = another.m_vmid;
    m_jcrSessionID = another.m_jcrSessionID;    
    //If there's an HttpServletRequest in the ECS, try and do this call. If there's no remote address,
    //the m_sourceIP will keep its null value
    HttpServletRequest request = (HttpServletRequest)ECS.getECS().getThreadLocalStorage(CURRENT_REQUEST_KEY);
    if(request!=null){
      m_sourceIP = request.getRemoteAddr();
    }
  }

  /*
   * @see com.talrero.rtl.event.IEvent#raise()
   */
  public void raise() {
    // raise only if not an event with timestamp (and VMID) set
    if (m_timestamp == 0) {
      m_timestamp = System.currentTimeMillis();
      m_vmid = s_vmid;
      Object jcrSessionID = ECS.getECS().getThreadLocalStorage(CURRENT_JCR_SESSIONID_KEY);
      // Thread-local values are only taken when they are Strings; anything else leaves the field
      // null.
      if(jcrSessionID instanceof String){
        m_jcrSessionID = (String)jcrSessionID;
      }
      Object jcrSessionUserData = ECS.getECS().getThreadLocalStorage(CURRENT_JCR_SESSION_USERDATA);
      if(jcrSessionUserData instanceof String){
        m_jcrSessionUserData = (String)jcrSessionUserData;
      }
      // Delivered only after all fields are set, so deliverers see them.
      s_deliveryService.raise(this);
    } else {
      String stack_trace = ILogSupport.Util.getStackTrace(new Throwable());
      ECS.getECS().getLog().warn(
          "Event.raise(): ignoring attempt to re-raise event " + this.toString() + " from " + stack_trace);
    }
  }

  public final long getTimestamp() {
    return m_timestamp;
  }

  /*
   * @see com.talrero.rtl.event.IEvent#getVMID()
   */
  public final VMID getVMID() {
    return m_vmid;
  }

  /*
   * @see com.talrero.rtl.event.IEvent#isLocalEvent()
   */
  public final boolean isLocalEvent() {
    // An event never raised has no VMID and counts as local.
    return m_vmid == null || m_vmid.equals(s_vmid);
  }

  /*
   * @see com.talrero.rtl.event.IEvent#getSourceIP()
   */
  public String getSourceIP(){
    return m_sourceIP;
  }
  
  public void setSourceIP(String sourceIP){
    m_sourceIP = sourceIP;
  }
  
  /*
   * @see com.talrero.rtl.event.IEvent#getJcrSessionID()
   */
  public String getJcrSessionID(){
    return m_jcrSessionID;
  }
  
  /*
   * @see com.talrero.rtl.event.IEvent#getJcrSessionUserData()
   */
  public String getJcrSessionUserData(){
    return m_jcrSessionUserData;
  }
  
  /**
   * Textual description of event information suitable for human reading.
   * <br>The default implementation provides incomplete information (dump),
   * so all derived Event types are encouraged to override it for
   * logging convenience.
   * 
   * @return textual description of event information suitable for human reading.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append (this.getClass().getName()) ;
    sb.append ("; ts=").append (m_timestamp) ;
    sb.append ("; vmid=").append (m_vmid) ;
    sb.append("; ip=").append(m_sourceIP);
    // Session user data is left out of the text.
    sb.append("; jcrsession=").append(m_jcrSessionID);
    return sb.toString(); 
  }
  
  private static final long serialVersionUID = -8390563807851351389L;
  /**
   * Keys into ECS thread-local storage.
   */
  private static final String CURRENT_REQUEST_KEY="porta.servlet.currentRequest";
  private static final String CURRENT_JCR_SESSIONID_KEY="current.jcr.sessionid";
  private static final String CURRENT_JCR_SESSION_USERDATA="current.jcr.session.userdata";

}
