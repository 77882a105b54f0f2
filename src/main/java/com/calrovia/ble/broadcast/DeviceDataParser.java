/*
 * Decodes measurement notifications from a connected health device into typed data objects and
 * hands each one to a listener. onDataReceived picks a parser by the device-type code in
 * deviceInfo and, for scales, by the characteristic UUID and the protocol text. Each result is
 * stamped with the device's serial, broadcast id and device id, and notifyListener then delivers
 * it together with the MAC address. Readings that arrive in two notifications depend on
 * lastWeightA2 and lastWeightA3, which keep the base reading from one call so that a later append
 * notification can merge with it. The base notification must therefore be received before its
 * append notification.
 */
package com.calrovia.ble.broadcast;

import android.text.TextUtils;

import com.calrovia.ble.core.log.BleLogger;
import com.calrovia.ble.bean.BloodPressureData;
import com.calrovia.ble.bean.HeightData;
import com.calrovia.ble.bean.KitchenScaleData;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PedometerData;
import com.calrovia.ble.bean.WeightData_A2;
import com.calrovia.ble.bean.WeightData_A3;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.config2.GattUuids;
import com.calrovia.ble.report.LogEventType;
import com.calrovia.ble.sleep.UserInfoParser;

import java.util.UUID;

/**
 * 设备数据分析处理器
 *
 */
public class DeviceDataParser  extends DataParser {
	/**
	 * Receives every delivered result through onObjectResult. When it is null, results are only
	 * logged as warnings.
	 */
	private  ParseResultListener  listener;
	/**
	 * The last base weight parsed from the scale-measurement characteristic. Each such packet
	 * overwrites it, and so does a GENERIC_FAT reading. Append packets for type "01" and for
	 * A3-protocol "02" devices read it back.
	 */
	private  WeightData_A2  lastWeightA2;	
	/**
	 * The last A3 base reading. An A3 append packet that arrives while this is null is dropped
	 * without a log.
	 */
	private  WeightData_A3  lastWeightA3;	
	/**
	 * Supplies the type code, protocol text, ids and MAC. While it is null, every packet is
	 * rejected.
	 */
	private LsDeviceInfo deviceInfo;
	
	/**
	 * Keeps neither argument. deviceInfo stays null, so onDataReceived only logs a warning and
	 * returns.
	 */
	public DeviceDataParser(String macAddress, ParseResultListener listener) {
		super();
	}
	
	
	/**
	 * Both caches start empty, so an append notification that comes before any base reading has no
	 * earlier values to merge with.
	 */
	public DeviceDataParser(LsDeviceInfo deviceInfo,ParseResultListener listener) {
		super();
		this.deviceInfo = deviceInfo;
		this.listener = listener;
		this.lastWeightA2= null;
		this.lastWeightA3= null;
	}
	
	@Override
	public void onDataChanged(UUID characteristic, byte[] value,
			String deviceMac) {
		
	}

	
	/**
	 * Routes by the device type code. A null packet or a missing device type is logged and
	 * dropped. Unknown codes are ignored without a log.
	 */
	public void onDataReceived(byte[] packetBytes,UUID characteristic){
		if(packetBytes==null){
			String message = "failed to parse device data,is null";
			printLogMessage(getGeneralLogInfo(getMacAddress(),message , LogEventType.Warning_Message, null, true));
			return;
		}
		// The message joins deviceInfo itself, so the log shows "null" or the object's string
		// form.
		if(deviceInfo==null || TextUtils.isEmpty(deviceInfo.getDeviceType())){
			String message = "failed to parse device data,no device...."+deviceInfo;
			printLogMessage(getGeneralLogInfo(getMacAddress(),message , LogEventType.Warning_Message, null, true));
			return;
		}
		String deviceType = deviceInfo.getDeviceType();
        if (deviceType.equals("04")) /* 计步数据 */
        {
        	PedometerData data =  UserInfoParser.parsePedometer(packetBytes);
        	data.setDeviceSn(deviceInfo.getDeviceSn());
        	data.setBroadcastId(deviceInfo.getBroadcastID());
        	data.setDeviceId(deviceInfo.getDeviceId());
        	notifyListener(data);
        } else if (deviceType.equals("03")) /* 测量身高 */
        {
        	HeightData data = UserInfoParser.parseHeight(packetBytes);
        	data.setDeviceSn(deviceInfo.getDeviceSn());
        	data.setBroadcastId(deviceInfo.getBroadcastID());
        	data.setDeviceId(deviceInfo.getDeviceId());
        	notifyListener(data);
        } else if (deviceType.equals("01")) /* 测量体重 */
        {
        	// A type "01" packet on any other characteristic falls through and nothing is
        	// reported.
        	if(GattUuids.WEIGHT_SCLAE_MEASUREMENT_CHARACTERISTIC_UUID.equals(characteristic)){
        		// Stored so that a following append-measurement notification can be merged with
        		// it. Reported now only when no append data is flagged.
        		lastWeightA2 = UserInfoParser.parseWeightA2(packetBytes);
        		// A null parse result is skipped here without a log. A reading flagged for append
        		// data waits for the append notification, which reports the combined result.
        		if(lastWeightA2 !=null && !lastWeightA2.isHasAppendMeasurement()){
        			BleLogger.log(this,"Weight(A2) measure data-no fat data", 3);
            		lastWeightA2.setDeviceSn(deviceInfo.getDeviceSn());
                	lastWeightA2.setBroadcastId(deviceInfo.getBroadcastID());
                	lastWeightA2.setDeviceId(deviceInfo.getDeviceId());
        			notifyListener(lastWeightA2);
        		}
        		
        	}else if(GattUuids.WEIGHT_SCLAE_APPEND_MEASUREMENT_CHARACTERISTIC_UUID.equals(characteristic)){
        		BleLogger.log(this,"Weight(A2) measure data-has fat data", 3);
        		// Merges with the base reading kept from the previous measurement notification.
        		WeightData_A2  weightDataA2  =UserInfoParser.parseFatAppend(lastWeightA2,packetBytes);
        		weightDataA2.setDeviceSn(deviceInfo.getDeviceSn());
        		weightDataA2.setBroadcastId(deviceInfo.getBroadcastID());
        		weightDataA2.setDeviceId(deviceInfo.getDeviceId());
				notifyListener(weightDataA2);
			}
        	
        } else if (deviceType.equals("02")) /* 测量人体成分 */
        {
        	// The protocol name is compared with the enum's text, ignoring case.
        	if(ProtocolType.GENERIC_FAT.toString().equalsIgnoreCase(deviceInfo.getProtocolType())){
    		   // Under GENERIC_FAT, each measurement packet is reported at once. It is also kept
    		   // as lastWeightA2, so a later A2 append packet would merge with it.
    		   if(GattUuids.WEIGHT_SCLAE_MEASUREMENT_CHARACTERISTIC_UUID.equals(characteristic)){
    			   BleLogger.log(this,"Fat(Generic_fat) measure data...", 3);
    			   lastWeightA2 = UserInfoParser.parseFat(packetBytes);
    			   lastWeightA2.setDeviceSn(deviceInfo.getDeviceSn());
                   lastWeightA2.setBroadcastId(deviceInfo.getBroadcastID());
                   lastWeightA2.setDeviceId(deviceInfo.getDeviceId());
        		   notifyListener(lastWeightA2);
        	   }
    	   }else if(ProtocolType.A3.toString().equalsIgnoreCase(deviceInfo.getProtocolType())||
           		ProtocolType.A3_1.toString().equalsIgnoreCase(deviceInfo.getProtocolType())){
           	if(GattUuids.WEIGHT_SCALE_MEASUREMENT_UUID.equals(characteristic)){
           		// The cache is replaced before the null check, so a packet that fails to parse
           		// clears the previous A3 reading.
           		lastWeightA3 = UserInfoParser.parseWeightA3(packetBytes);
           		if(lastWeightA3 ==null){
           			return;
           		}
           		lastWeightA3.setDeviceSn(deviceInfo.getDeviceSn());
           		lastWeightA3.setBroadcastId(deviceInfo.getBroadcastID());
           		lastWeightA3.setDeviceId(deviceInfo.getDeviceId());
           		BleLogger.log(this,"Weight(A3) measure data-has append measurement ?"+lastWeightA3.isAppendMeasurement()+";impedance="+lastWeightA3.getImpedance(), 1);
           		double  impedance = lastWeightA3.getImpedance();
           		boolean isAppendMeasurement = lastWeightA3.isAppendMeasurement();
           		//has append measurement //has impedance
           		if(impedance >0&& isAppendMeasurement){
           			BleLogger.log(this,"has append measure data,wait for 0x8a22", 1);
           		}else{
           			BleLogger.log(this,"no append measure data,return measure data from 0x8a24", 1);
           			notifyListener(lastWeightA3);
           		}
           	}else if(GattUuids.WEIGHT_SCALE_APPEND_MEASUREMENT_UUID.equals(characteristic)){
           		if(lastWeightA3 ==null){
           			return;
           		}
           		BleLogger.log(this,"Weight(A3) measure data-has fat data ?"+lastWeightA3.isAppendMeasurement()+";", 3);
           		// Combines the cached base reading with the fat values from this packet.
           		WeightData_A3  weightDataA3  =UserInfoParser.parseWeightA3Append(lastWeightA3, packetBytes);
           		weightDataA3.setDeviceSn(deviceInfo.getDeviceSn());
           		weightDataA3.setBroadcastId(deviceInfo.getBroadcastID());
           		weightDataA3.setDeviceId(deviceInfo.getDeviceId());
           		BleLogger.log(this,"return measure data from 0x8a22", 1);
           		// Tests lastWeightA3, not the returned object. If the test fails, the append
           		// result is only logged and not reported.
           		if(lastWeightA3.isAppendMeasurement() && lastWeightA3.getBodyFatRatio() > 0){
           			notifyListener(weightDataA3);
           		}else{
           			// The weight and time in this warning come from the merged object.
           			String message = "no permission to callback the same weight data >>"+weightDataA3.getWeight()+"; utc="+weightDataA3.getUtc();
           			printLogMessage(getGeneralLogInfo(deviceInfo.getMacAddress(),message , LogEventType.Warning_Message, null, true));
           		}
           	}else if(GattUuids.WEIGHT_SCLAE_MEASUREMENT_CHARACTERISTIC_UUID.equals(characteristic)){
        		// An A3-protocol device sending on the A2 characteristics is handled with the A2
        		// parsers. The result is copied into a WeightData_A3, so the listener still
        		// receives the A3 type.
        		lastWeightA2 = UserInfoParser.parseWeightA2(packetBytes);
        		if(lastWeightA2 !=null && !lastWeightA2.isHasAppendMeasurement()){
        			BleLogger.log(this,"Weight(A3) measure data-no fat data", 3);
        			WeightData_A3  weightDataA3 =  new WeightData_A3();
        			weightDataA3.setDate(lastWeightA2.getDate());
        			weightDataA3.setWeight(lastWeightA2.getWeight());
        			// The second resistance value of the A2 reading becomes the A3 impedance.
        			weightDataA3.setImpedance(lastWeightA2.getResistance_2());
        			weightDataA3.setUserId(lastWeightA2.getUserNo());
        			// The A2 status values are converted by the A3 object's own getImpedanceStatus
        			// and getWeightStatus overloads.
        			weightDataA3.setImpedanceStatus(weightDataA3.getImpedanceStatus(lastWeightA2.getImpedanceStatus()));
        			weightDataA3.setWeightStatus(weightDataA3.getWeightStatus(lastWeightA2.getWeightStatus()));
        			weightDataA3.setDeviceSn(deviceInfo.getDeviceSn());
        			weightDataA3.setBroadcastId(deviceInfo.getBroadcastID());
        			weightDataA3.setDeviceId(deviceInfo.getDeviceId());
        			notifyListener(weightDataA3);
        		}
        		
        	}else if(GattUuids.WEIGHT_SCLAE_APPEND_MEASUREMENT_CHARACTERISTIC_UUID.equals(characteristic)){
        		BleLogger.log(this,"Weight(A2) measure data-has fat data", 3);
        		// Both objects are built here. Only the A3 copy is reported, and the A2 merge
        		// result serves only as the source of the fat fields.
        		WeightData_A2  weightDataA2  =UserInfoParser.parseFatAppend(lastWeightA2,packetBytes);
        		WeightData_A3 weightDataA3 = new WeightData_A3();
        		// Base fields are copied only when an earlier A2 reading exists. The fat fields
        		// below always come from the append data.
        		if(lastWeightA2!=null){
        			weightDataA3.setDate(lastWeightA2.getDate());
            		weightDataA3.setWeight(lastWeightA2.getWeight());
            		weightDataA3.setImpedance(lastWeightA2.getResistance_2());
            		weightDataA3.setUserId(lastWeightA2.getUserNo());
            		weightDataA3.setImpedanceStatus(weightDataA3.getImpedanceStatus(lastWeightA2.getImpedanceStatus()));
            		weightDataA3.setWeightStatus(weightDataA3.getWeightStatus(lastWeightA2.getWeightStatus()));
        		}
        		
        		// These five body-composition values are the only ones taken from the append
        		// result. Any other fields it holds are not copied.
        		weightDataA3.setBasalMetabolism(weightDataA2.getBasalMetabolism());
        		weightDataA3.setBodyFatRatio(weightDataA2.getBodyFatRatio());
        		weightDataA3.setBodyWaterRatio(weightDataA2.getBodyWaterRatio());
        		weightDataA3.setBoneDensity(weightDataA2.getBoneDensity());
        		weightDataA3.setMuscleMassRatio(weightDataA2.getMuscleMassRatio());
        		
        		weightDataA3.setDeviceSn(deviceInfo.getDeviceSn());
        		weightDataA3.setBroadcastId(deviceInfo.getBroadcastID());
        		weightDataA3.setDeviceId(deviceInfo.getDeviceId());
				notifyListener(weightDataA3);
			}
        } 
    } else if (deviceType.equals("08")) /* 测量血压 */
    {
    	// The blood-pressure parse is done by UserInfoParser and not by BloodPressureParser. Its
    	// result is used without a null check before the ids are set.
    	BloodPressureData data = UserInfoParser.parseBloodPressureData(packetBytes);
    	data.setDeviceSn(deviceInfo.getDeviceSn());
    	data.setBroadcastId(deviceInfo.getBroadcastID());
    	data.setDeviceId(deviceInfo.getDeviceId());
    	notifyListener(data);
    }else if (deviceType.equals("09")){
    	// No broadcast id is set for kitchen-scale data.
    	KitchenScaleData data = UserInfoParser.parseKitchenScale(packetBytes);
    	// Only the device id and serial are set here.
    	data.setDeviceId(deviceInfo.getDeviceId());
    	data.setDeviceSn(deviceInfo.getDeviceSn());
    	notifyListener(data);
    }
	}
	
	

    
	/**
	 * Null when no device info is held.
	 */
	private  String  getMacAddress(){
		// Used for every log line and every callback. It falls back to null whenever device info
		// is absent.
		if(deviceInfo ==null){
			return null;
		}
		return  deviceInfo.getMacAddress();
	}
	
	
	
	/**
	 * A null result or a missing listener is logged, and nothing is delivered.
	 */
	private void  notifyListener(Object  parseResult){
		if(parseResult ==null){
			String message = "failed to call back parse result,is null...";
			printLogMessage(getGeneralLogInfo(getMacAddress(),message , LogEventType.Warning_Message, null, true));
			return;
		}
		if(listener==null){
			String message = "failed to call back parse result,no listener...";
			printLogMessage(getGeneralLogInfo(getMacAddress(),message , LogEventType.Warning_Message, null, true));
			return;
		}
		// The MAC address from deviceInfo goes with each result, so the listener can tell which
		// device produced it.
		listener.onObjectResult(getMacAddress(), parseResult);
	}
	
	
}
