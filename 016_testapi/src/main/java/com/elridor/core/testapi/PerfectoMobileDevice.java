/*
 * Holds one mobile handset's manufacturer, model, device id, availability and whether the user has
 * reserved it. Instances are filled from an XML handset element, from explicit values, or through
 * the setters.
 */
package com.elridor.core.testapi;

import com.elridor.core.support.java.XmlSupport;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

public class PerfectoMobileDevice {
	private String deviceManufacturer = null;
	private String deviceModel = null;
	private String deviceId = null;
	private boolean available = false;
	private boolean reservedByUser = false;
	
	/**
	 * Leaves the three strings null and both flags false.
	 */
	public PerfectoMobileDevice() {
		
	}
	
	/**
	 * Reads the first child element text for manufacturer, model and deviceId.
	 */
	public PerfectoMobileDevice(Element handsetElem) {
		deviceManufacturer = XmlSupport.getFirstChildElementTextWithTagName(handsetElem, "manufacturer");
		deviceModel = XmlSupport.getFirstChildElementTextWithTagName(handsetElem, "model");
		deviceId = XmlSupport.getFirstChildElementTextWithTagName(handsetElem, "deviceId");
		// An empty or missing child gives false; otherwise Boolean.parseBoolean decides, so "TRUE"
		// gives true and "yes" gives false. Each boolean child is looked up twice, once for the
		// check and once for parsing.
		available = (StringUtils.isEmpty(XmlSupport.getFirstChildElementTextWithTagName(handsetElem, "available"))) ? false : Boolean.parseBoolean(XmlSupport.getFirstChildElementTextWithTagName(handsetElem, "available"));
		reservedByUser = (StringUtils.isEmpty(XmlSupport.getFirstChildElementTextWithTagName(handsetElem, "reserved"))) ? false : Boolean.parseBoolean(XmlSupport.getFirstChildElementTextWithTagName(handsetElem, "reserved"));
	}
	
	public PerfectoMobileDevice(String deviceManufacturer, String deviceModel, String deviceId, boolean isAvailable, boolean isReservedByUser) {
		this.deviceManufacturer = deviceManufacturer;
		this.deviceModel = deviceModel;
		this.deviceId = deviceId;
		this.available = isAvailable;
		this.reservedByUser = isReservedByUser;
	}
	public String getDeviceManufacturer() {
		return deviceManufacturer;
	}
	public void setDeviceManufacturer(String deviceManufacturer) {
		this.deviceManufacturer = deviceManufacturer;
	}
	public String getDeviceModel() {
		return deviceModel;
	}
	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}
	public String getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public boolean isAvailable() {
		return available;
	}
	public void setAvailable(boolean available) {
		this.available = available;
	}
	public boolean isReservedByUser() {
		return reservedByUser;
	}
	public void setReservedByUser(boolean reservedByUser) {
		this.reservedByUser = reservedByUser;
	}
}
