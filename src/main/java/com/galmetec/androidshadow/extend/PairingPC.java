/*
 * Holds a name, a UUID string and an id, which default to "", "" and 0 when not given. toString
 * returns the name alone.
 */
package com.galmetec.androidshadow.extend;

public class PairingPC {

	private String PCName = "";
	private String PCUUID = "";
	private Integer id = 0;

	public PairingPC(){
	}
	
	public PairingPC(String PCName, String PCUUID) {
		this.PCName = PCName;
		this.PCUUID = PCUUID;
	}

	public PairingPC(String PCName, String PCUUID, Integer id) {
		this.PCName = PCName;
		this.PCUUID = PCUUID;
		this.id = id;
	}

	public String getPCName() {
		return PCName;
	}
	
	public String getPCUUID() {
		return PCUUID;
	}

	public Integer getID() {
		return id;
	}

	public String toString() {
		return PCName;
	}

	public void setID(Integer id) {
		this.id = id;
	}
}
