/*
 * Decodes one blood pressure record from a byte array whose first byte is a set of flags. Bit 0x01
 * picks kPa instead of mmHg. Bits 0x02, 0x04, 0x08 and 0x10 add, in that order after the three
 * 2-byte pressures, a 7-byte time, a 2-byte pulse rate, a 1-byte user id and a 2-byte status. The
 * static parse method returns a filled BloodPressureData, or null when the input is empty or
 * shorter than its flags require.
 */
package com.calrovia.ble.broadcast;

import com.calrovia.ble.bean.BPMeasurementStatus;
import com.calrovia.ble.bean.BloodPressureData;
import com.calrovia.ble.bean.CurrentTime;
import com.calrovia.ble.sleep.ByteFormatter;

import java.util.UUID;

/**
 * 血压处理器
 *
 */
public class BloodPressureParser extends DataParser{
	
	
	public static BloodPressureData parseBloodPressure(byte[] data){
		if(data==null||data.length==0){
			return  null;
		}
		byte flag = data[0];
		// The base length of 7 is the flag byte plus the systolic, diastolic and mean pressures, 2
		// bytes each; for example flag 0x06 needs 7 + 7 + 2 = 16 bytes, so a 15-byte array returns
		// null before anything is copied.
		int requiredLength = 7;
		if ((flag & 0x02) == 0x02) {
			requiredLength += 7;
		}
		if ((flag & 0x04) == 0x04) {
			requiredLength += 2;
		}
		if ((flag & 0x08) == 0x08) {
			requiredLength += 1;
		}
		if ((flag & 0x10) == 0x10) {
			requiredLength += 2;
		}
		// Checking the whole length up front keeps every later arraycopy, and the single-byte user
		// id read, inside the array.
		if (data.length < requiredLength) {
			return null;
		}
		BloodPressureData bp = new BloodPressureData();
		//find the position
		int position = 1;
		//systolic
		byte [] endmember = new byte[2];
    	// position starts at 1, just past the flag byte, and each field moves it on by its own
    	// width, so the optional fields below must be read in flag-bit order.
    	System.arraycopy(data, position, endmember, 0, endmember.length);
    	position += endmember.length;
    	bp.setSystolic(ByteFormatter.bytesToShort(endmember));
    	//diastolic
    	endmember = new byte[2];
    	System.arraycopy(data, position, endmember, 0, endmember.length);
    	position += endmember.length;
    	bp.setDiastolic(ByteFormatter.bytesToShort(endmember));
    	//mean_arterial_pressure
    	endmember = new byte[2];
    	System.arraycopy(data, position, endmember, 0, endmember.length);
    	position += endmember.length;
    	bp.setMeanArterialPressure(ByteFormatter.bytesToShort(endmember));
    	//is kPa
    	final int FLAG_IS_KPA = 	(flag & 0x01) == 0x01 ? 1 : 0;
		//has time stamp
		final int FLAG_HAS_TIME_STAMP = (flag & 0x02) == 0x02 ? 1 : 0;
		//has pulse rate
		final int FLAG_INTERS = (flag & 0x04) == 0x04 ? 1 : 0;
				
		//has user Id ?
		final int FLAG_HAS_USER_ID = (flag & 0x08) == 0x08 ? 1 : 0;
		//has status ?
		final int FLAG_HAS_STATUS = (flag & 0x10) == 0x10 ? 1 : 0;
		//get selected unit
		bp.setDeviceSelectedUnit("mmHg");
	    if(FLAG_IS_KPA ==1){
	    	bp.setDeviceSelectedUnit("kPa");
	     }
	     //get time
	    if(FLAG_HAS_TIME_STAMP ==1){
	    	endmember = new byte[7];
	    	System.arraycopy(data, position, endmember, 0, endmember.length);
	    	position += endmember.length;
	    	CurrentTime time =new CurrentTime(endmember);
	    	// CurrentTime decodes the 7 bytes, and both its UTC value and its time value are
	    	// stored on the record.
	    	bp.setUtc(time.getUtc());
	    	bp.setDate(time.getTime());
	       }
	     //get pluse 
	    if(FLAG_INTERS==1){
	    	endmember = new byte[2];
	    	System.arraycopy(data, position, endmember, 0, endmember.length);
	    	position += endmember.length;
	    	bp.setPulseRate(ByteFormatter.bytesToShort(endmember));
	       }
	    //get userId
	    if(FLAG_HAS_USER_ID  ==1){
	    	 // The user id is read as unsigned, so bytes above 0x7F give 128 to 255 rather than a
	    	 // negative number.
	    	 int  userId = ByteFormatter.toUnsigned(data[position]);
	    	 position +=1;
	    	 bp.setUserId(userId);
	    }
	    //get measure statur
	    if (FLAG_HAS_STATUS ==1){
	    	endmember = new byte[2];
	    	System.arraycopy(data, position, endmember, 0, endmember.length);
	    	position += endmember.length;
	    	bp.setMeasurementStatus(new BPMeasurementStatus(endmember));
	    }	
		return bp;
	}

	@Override
	public void onDataChanged(UUID characteristic, byte[] value,
			String deviceMac) {
		
	}
	

}
