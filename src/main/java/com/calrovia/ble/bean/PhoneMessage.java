/*
 * Holds identifying details of the phone: brand, model, product, OS version string and SDK level.
 * Every getter and setter is synchronized on the instance, so a value written by one thread
 * through a setter is seen by another thread reading through a getter.
 */
package com.calrovia.ble.bean;

public class PhoneMessage {
 private String brand;
 private String model;
 private String product;
 /**
  * 
  * <b>中文描述</b>：操作系统版本<br>
  * <b>English</b> :OS Version<br>
  */
 private String osVersion;
 /**
  * 
  * <b>中文描述</b>：系统版本<br>
  * <b>English</b> :Android building block<br>
  */
 private int sdkVersion;
public synchronized String getBrand() {
	return brand;
}
public synchronized void setBrand(String brand) {
	this.brand = brand;
}
public synchronized String getModel() {
	return model;
}
public synchronized void setModel(String model) {
	this.model = model;
}
public synchronized String getProduct() {
	return product;
}
public synchronized void setProduct(String product) {
	this.product = product;
}
public synchronized String getOsVersion() {
	return osVersion;
}
public synchronized void setOsVersion(String osVersion) {
	this.osVersion = osVersion;
}
/**
 * Returns 0 until setSdkVersion is called, since the field has no initializer.
 */
public synchronized int getSdkVersion() {
	return sdkVersion;
}
public synchronized void setSdkVersion(int sdkVersion) {
	this.sdkVersion = sdkVersion;
}
@Override
public String toString() {
	return "PhoneMessage [brand=" + brand + ", model=" + model + ", product="
			+ product + ", osVersion=" + osVersion + ", sdkVersion="
			+ sdkVersion + "]";
}
 
}
