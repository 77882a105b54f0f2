/*
 * Records one BLE action as a report entry and renders it as a line of text. The constructor
 * stamps the current time, marks the entry "  S" or "  F", and sends its two free-form strings to
 * source data, remark or data type depending on the event type. formatLine then builds one
 * tab-separated line of time, event name, status, data type, remark and source data, writing "  /"
 * for any empty column. Some event types also get extra line breaks around them. eventCount is set
 * from outside before formatting, and within formatLine it only matters for Start_Service lines.
 */
package com.calrovia.ble.report;

import com.calrovia.ble.sleep.DateFormatUtil;
import java.util.Date;

/**
 * BLE action event info
 */

public class ActionEventInfo {
	
	private ActionEvent eventType;
	private String startTime;
	private int count;
	private String status;
	private String remark;
	private String sourceData;
	private String dataType;
	private boolean isSuccess;
	private int eventCount;
	

	/**
	 * The meaning of param and outParam depends on eventType; for example, Gatt_Message keeps
	 * param as sourceData and outParam as remark, while Enable_Character keeps param as remark and
	 * drops outParam.
	 */
	public ActionEventInfo(ActionEvent eventType,boolean isSuccess,String param,String outParam)
	{
		this.eventType = eventType;
		this.isSuccess = isSuccess;
		long currentTime = System.currentTimeMillis();
		this.startTime = DateFormatUtil.hourDateFormat.format(new Date(currentTime));
		this.count = 1;
		// The two leading spaces keep the status column aligned with the "  /" placeholder that
		// the connect-state and data-parse branch puts in place of S or F.
		this.status = isSuccess?"  S":"  F";
		if(ActionEvent.Connect_State_Change == eventType
				||ActionEvent.Data_Parse == eventType)
		{
			this.status ="  /";
			this.dataType = outParam;
			this.sourceData = param;
			return;
		}
		if(ActionEvent.Enable_Character == eventType)
		{
			this.remark = param;
			return;
		}
		if(ActionEvent.Gatt_Message == eventType)
		{
			this.remark = outParam;
			this.sourceData = param;
			return;
		}
		if(ActionEvent.Call_State_Changed == eventType
				|| ActionEvent.Message_Remind  == eventType
				|| ActionEvent.Data_Parse == eventType
				|| ActionEvent.Write_Push_Msg==eventType)
		{
			this.sourceData = param;
			this.remark = outParam;
			return;
		}
		if(ActionEvent.Receive_Data == eventType)
		{
			this.remark = outParam;
			// A param shorter than two characters, including an empty one, is dropped, so
			// sourceData stays null and formatLine prints "  /" for it.
			if(param!=null&&param.length()>=2)
			{
				this.sourceData = param;
			}
			
			return;
		}
		
		// Any event type not matched above falls through to here: outParam becomes the data type,
		// and param is kept under the same two-character rule.
		this.dataType = outParam;
		if(param!=null&&param.length()>=2)
		{
			this.sourceData = param;
		}

	}
	public ActionEvent getEventType() {
		return eventType;
	}
	public void setEventType(ActionEvent eventType) {
		this.eventType = eventType;
	}
	public String getStartTime() {
		return startTime;
	}
	public int getCount() {
		return count;
	}
	public String getStatus() {
		return status;
	}
	public String getRemark() {
		return remark;
	}
	public String getSourceData() {
		return sourceData;
	}
	public String getDataType() {
		return dataType;
	}
	public void setEventCount(int eventCount){
		this.eventCount = eventCount;
	}

	@Override
	public String toString() {
		return "ActionEventInfo [eventType=" + eventType + ", startTime="
				+ startTime + ", count=" + count + ", status=" + status
				+ ", remark=" + remark + ", sourceData=" + sourceData
				+ ", dataType=" + dataType + ", isSuccess=" + isSuccess
				+ ", eventCount=" + eventCount + "]";
	}
	/**
	 * The isSuccess parameter, not the field of the same name, decides whether an
	 * Abnormal_Disconnect line gets blank lines, and ActionHandler passes the reporter's
	 * serviceStopped flag here.
	 */
	public String formatLine(boolean isSuccess)
	{
		StringBuffer lineBuffer = new StringBuffer();
		if(this.getEventType() ==  ActionEvent.Abnormal_Disconnect)
		{
			if(!isSuccess)
			{
				lineBuffer.append("\r\n");
			}
		}
		if(this.getEventType() ==  ActionEvent.App_Message)
		{
			lineBuffer.append("\r\n");
		}
		// The handler numbers service starts from 1, so the first start has no leading break and
		// every later start is set off by a blank line.
		if( ActionEvent.Start_Service==this.getEventType()&&this.eventCount>1)
		{
			lineBuffer.append("\r\n");
		}
		lineBuffer.append("[" + this.getStartTime() + "]");
		lineBuffer.append("\t\t");
		lineBuffer.append(this.getEventType().toString().replace("_", " "));
		// Event codes at or above 0xf000 are followed by a single tab, and all others by two.
		if(this.getEventType().getCode()>=0xf000)
		{
			lineBuffer.append("\t");
		}else
		{
			lineBuffer.append("\t\t");
		}
		lineBuffer.append(this.getStatus());
		lineBuffer.append("\t\t");
		
		if(this.getDataType()!= null&&this.getDataType().length()>0)
		{
			lineBuffer.append("  "+this.getDataType());
		}else 
		{
			lineBuffer.append("  /");
		}
		lineBuffer.append("\t\t");
		// A non-empty remark takes the column; failing that, the four connection-lifecycle types
		// print count, which the constructor always sets to 1.
		if (this.getRemark() != null && this.getRemark().length() > 0) {
			lineBuffer.append(" "+this.getRemark());
		} else if(this.getEventType() == ActionEvent.Start_Scan ||
				this.getEventType() == ActionEvent.Connect_Device||
				this.getEventType() == ActionEvent.Cancel_Connection||
				this.getEventType() == ActionEvent.Close_Gatt){
			lineBuffer.append("  "+this.getCount());
		} else
		{
			lineBuffer.append("  /");
		}
		
		
		lineBuffer.append("\t\t");
		if(this.getSourceData() != null && this.getSourceData().length() > 0 )
		{
			// Outgoing writes are prefixed with ">>" so they can be told apart from received
			// source data.
			if(this.getEventType() ==  ActionEvent.Write_Response||
					this.getEventType() == ActionEvent.Write_Call_Msg||
					this.getEventType() == ActionEvent.Write_Push_Msg)
			{
				lineBuffer.append(">>"+this.getSourceData());
			}else
			{
				lineBuffer.append(this.getSourceData());
			}
		}else
		{
			lineBuffer.append("  /");
		}
		// Together with the breaks added at the start, an Abnormal_Disconnect line written with
		// isSuccess false ends up between blank lines; App_Message and Close_Gatt lines always end
		// with a break.
		if(this.getEventType() == ActionEvent.Abnormal_Disconnect ||
				this.getEventType() == ActionEvent.App_Message||
				this.getEventType() == ActionEvent.Close_Gatt)
		{
			if(this.getEventType() == ActionEvent.Abnormal_Disconnect)
			{
				if(!isSuccess)
				{
					lineBuffer.append("\r\n");
				}
			}else
			{
			   lineBuffer.append("\r\n");
			}
		}
	

		return lineBuffer.toString();
		
	}

}
