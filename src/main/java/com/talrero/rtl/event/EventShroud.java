package com.talrero.rtl.event;

import com.talrero.rtl.event.ecs.ECS;

import java.io.Serializable;

/**
 * EventShroud wraps a serializable object as a byte array
 */
class EventShroud implements Serializable {
	private static final long serialVersionUID = 1L;

	/** event as byte array */
	private byte[] m_molecules = null;

	/**
	 * Constructor
	 * 
	 * @param ev the object to wrap
	 */
	EventShroud(Serializable ev) {
		if (ev != null) {
			try {
				// If saving fails, m_molecules stays null and getObject() returns null, the same
				// result as a null event; the failure is logged.
				m_molecules = ECS.getECS().getObject().save(ev);
			}
			catch (Exception ex) {
				ECS.getECS().getLog().warn("Failed to wrap event " + ev + ", exception: " + ex.getMessage(), ex);
			}
		}
	}

	/**
	 * get the wrapped object
	 * 
	 * @return the wrapped object, or null
	 */
	Serializable getObject() {
		if (m_molecules != null) {
			try {
				// A load failure also yields null, and is logged.
				return (Serializable) ECS.getECS().getObject().load(m_molecules);
			}
			catch (Exception ex) {
				ECS.getECS().getLog().warn("Failed to unwrap event, exception: " + ex.getMessage(), ex);
			}
		}
		return null;
	}
}
