/*
 * Holds a device's ID, IP address and model name. They are either given directly or pulled from
 * text by the <ID>, <IP> and <M> tags. A missing tag yields "". The parsing constructor leaves id
 * null until setID is called. toString shows "model (ip)".
 */
package com.galmetec.androidshadow.extend;

public class ReplyMessage {
	private String deviceID;
	private String ipAddress;
	private String modelName;
	private Integer id;

	public ReplyMessage(String WholeXmlString) throws IllegalArgumentException {
		deviceID = QueryXML(WholeXmlString, "ID");
		ipAddress = QueryXML(WholeXmlString, "IP");
		modelName = QueryXML(WholeXmlString, "M");
	}

	public ReplyMessage(String deviceID, String ipAddress, String modelName, Integer id) throws IllegalArgumentException {
		this.deviceID = deviceID;
		this.ipAddress = ipAddress;
		this.modelName = modelName;
		this.id = id;
	}

	public String getDeviceID() {
		return deviceID;
	}

	public String getIPAddress() {
		return ipAddress;
	}

	public String getModelName() {
		return modelName;
	}

	public String toString() {
		return modelName + " (" + ipAddress + ")";
	}

	public Integer getID() {
		return id;
	}

	public void setID(Integer id) {
		this.id = id;
	}

	public void setIPAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	private String QueryXML(String wholeXML, String tag) {
		String data = "";

		String beginTag = String.format("<%s>", tag);
		String endTag = String.format("</%s>", tag);

		int beginIndex = wholeXML.indexOf(beginTag);
		int endIndex = wholeXML.indexOf(endTag);

		if (beginIndex != -1 && endIndex != -1) {
			beginIndex = beginIndex + beginTag.length();

			// Guards against the end tag coming before the content. For example, "</IP>...<IP>"
			// yields "" instead of throwing.
			if (beginIndex <= endIndex) {
				data = wholeXML.substring(beginIndex, endIndex);
			}
		}

		return data;
	}
}
