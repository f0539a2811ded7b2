/*
 * A mutable holder pairing an active flag with a message; it starts inactive with an empty
 * message.
 */
package com.telmeno.beacon;

public class UpdateStatus {
	private boolean active = false;
	private String message = "";
	
	public boolean isActive() { return active; }
	public void setActive(boolean active) { this.active = active; }
	public String getMessage() { return message; }
	public void setMessage(String message) { this.message = message; }
}
