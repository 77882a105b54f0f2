/*
 * Turns incoming history packets from A5-protocol devices into START, SYNCING and END callbacks
 * carrying a percent progress. A PedometerInfo packet announces how many records to expect. Later
 * packets add to a per-device received count, and the ratio of the two gives the progress until
 * the count is reached. Every packet that leaves records outstanding re-arms a 2-second timeout on
 * the Handler, and if that timeout fires, HistoryTimeoutTask reports END. All maps are keyed by
 * the device's MAC address, and HistoryTimeoutTask reads and removes entries of pendingTimeouts
 * directly.
 */
package com.calrovia.ble.history;

import android.os.Handler;

import com.calrovia.ble.ReceiveDataCallback;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PedometerHeartRateData;
import com.calrovia.ble.bean.PedometerInfo;
import com.calrovia.ble.bean.PedometerRunningCalorieData;
import com.calrovia.ble.bean.PedometerSleepData;
import com.calrovia.ble.bean.PedometerSportsCalorieData;
import com.calrovia.ble.bean.PedometerSportsHeartRateData;
import com.calrovia.ble.bean.PedometerSportsPace;
import com.calrovia.ble.bean.constant.DataSyncingState;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.core.log.EventReporter;
import com.calrovia.ble.report.LogEventType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HistorySyncManager {

	/**
	 * Holds the last state reported for each device. No entry means no sync has been reported
	 * since the last PedometerInfo.
	 */
	private Map syncStates             = new HashMap();	
	/**
	 * Package-private so HistoryTimeoutTask can remove its own entry. Every scheduleTimeout call
	 * comes right after cancelTimeout, so each device has at most one pending task.
	 */
	Map         pendingTimeouts        = new HashMap();
	/**
	 * After 2000 ms with no further counted packet, the timeout reports END.
	 */
	private final long          timeoutMillis   = 2 * 1000;
	private Handler handler ;
	/**
	 * Holds the record count announced by PedometerInfo. Whether an entry exists decides between
	 * counted progress and the fallback path in onDataReceived.
	 */
	private Map<String,Integer> expectedCounts = new HashMap<String,Integer>();
	/**
	 * Running total of records counted since the last announced sync began.
	 */
	private Map<String,Integer> receivedCounts = new HashMap<String,Integer>();
	public HistorySyncManager(Handler handler){
		this.handler = handler ;
	}
	
	/**
	 * 按状态迁移规则回调同步状态
	 */
	void notifySyncState(ReceiveDataCallback callback,String broadcastId, DataSyncingState newState,int progress){
		DataSyncingState oldState = (DataSyncingState)syncStates.get(broadcastId);
		// Allowed transitions: START only when no state exists, and SYNCING or END only from START
		// or SYNCING. Any other request is dropped with no callback. As a result, END is reported
		// once, and a new START needs the entry removed, which only a PedometerInfo packet does.
		switch (newState) {
		case START:
			if(oldState ==null){
				syncStates.put(broadcastId, newState) ;
				
				callback.onHistoryDataNotify(broadcastId, newState, progress);
				this.logWarning(broadcastId, "callback sync history state "+newState);
			}
			break ;
		case SYNCING:
			if(oldState !=null && (oldState==DataSyncingState.START || oldState == DataSyncingState.SYNCING)){
				syncStates.put(broadcastId, newState) ; 
            	callback.onHistoryDataNotify(broadcastId, newState, progress);
			}
			break ;
		case END:
			if(oldState != null && (oldState==DataSyncingState.START|| oldState==DataSyncingState.SYNCING )){
           		syncStates.put(broadcastId, newState) ; 
           		callback.onHistoryDataNotify(broadcastId, newState, progress);
           		this.logWarning(broadcastId, "callback sync history state "+newState);
           	 }
			break ;
		default:
			break;
		}
	}
	
	/**
	 * put replaces any earlier task in the map without removing it from the handler, which is why
	 * every caller cancels first.
	 */
	private void scheduleTimeout( String broadcastId  ,ReceiveDataCallback callback) {
        HistoryTimeoutTask task = new HistoryTimeoutTask(this,broadcastId ,callback);
        pendingTimeouts.put(broadcastId, task);
        handler.postDelayed(task, timeoutMillis);
    }
	
	
	private void logWarning(String broadcastId ,String message){
		logEvent( broadcastId , message,true) ;
	}
	private void logEvent(String broadcastId ,String message,boolean isConsoleLog){
		EventReporter.getInstance().report(broadcastId, LogEventType.Warning_Message, isConsoleLog, message, null) ;
	}
	
	/**
	 *  检测历史数据条数，至少返回5条数据
	 */
	private boolean hasEnoughRecords(Object historyData){
		boolean hasEnoughRecord = false ;
		// Types other than sleep and heart rate data always count as not enough.
		if(historyData==null){
			return false ;
		}else{
			if(historyData instanceof PedometerSleepData){
				PedometerSleepData  sleepData = (PedometerSleepData)historyData ;
				if(sleepData.getSleeps().size()>4){
					hasEnoughRecord =true ;
				}
				
			}else if(historyData instanceof PedometerHeartRateData ){
				PedometerHeartRateData heartRateData = (PedometerHeartRateData)historyData ;
				if(heartRateData.getHeartRates().size()>4){
					hasEnoughRecord =true ;
				}
			}
		}
		
		return hasEnoughRecord ;
	}
	/**
	 * 判断是否已经结束了同步
	 */
	private boolean isSyncEnded(String broadcastId){
		  boolean notReceiveEnd = false; 
     	 DataSyncingState syncState = (DataSyncingState)syncStates.get(broadcastId);
     	 if(syncState!= null){
     		   if(syncStates.get(broadcastId)==DataSyncingState.END){
           		  notReceiveEnd= true ;
           	  } 
     	 }
     	 return notReceiveEnd ;
		
	}
	/**
	 * Sleep and heart rate entries count one each, while calorie and pace entries count two each:
	 * three running-calorie entries add 6. Any other type counts raw bytes minus one, so a 21-byte
	 * packet adds 20. A null rawData there throws, and onDataReceived catches it.
	 */
	private int countRecords(Object historyData,byte[] rawData){
	    int recordCount = 0 ;
		if(historyData instanceof PedometerSleepData){
			recordCount = ((PedometerSleepData)historyData).getSleeps().size();
			 
		}else if(historyData instanceof PedometerHeartRateData){
			recordCount =  ((PedometerHeartRateData)historyData).getHeartRates().size();
		}else if(historyData instanceof PedometerRunningCalorieData){
			recordCount = ((PedometerRunningCalorieData)historyData).getCalories().size()*2 ;
		}else if(historyData instanceof PedometerSportsCalorieData){
			recordCount = ((PedometerSportsCalorieData)historyData).getCalories().size()*2 ;
		}else if(historyData instanceof PedometerSportsHeartRateData){
			recordCount = ((PedometerSportsHeartRateData)historyData).getHeartRates().size() ;
		}else if(historyData instanceof PedometerSportsPace){
			recordCount = ((PedometerSportsPace)historyData).getPaces().size()*2 ;
		}else{
			recordCount = rawData.length-1 ;
		}
		return recordCount;
	}
	
	/**
	 * Puts a colon after every two characters. For "AABBCCDDEEFF", colons go in at 2, 5, 8, 11 and
	 * 14, giving "AA:BB:CC:DD:EE:FF", with the loop ending once i reaches the new length of 17.
	 * Empty or null input gives null.
	 */
	private String formatMacAddress(String macAddress){
		if(macAddress==null||macAddress.equals("")){
			return null ;
		}else{
			StringBuilder sb = new StringBuilder(macAddress);
			for (int i = 2; i < sb.length(); i += 2 + 1) {
				sb.insert(i, ':');
			}
			return sb.toString();		
		}
	}
	/**
	 * 取消任务
	 */
	private void cancelTimeout(String broadcastId) {
        // Does nothing when no task is pending for the ID.
        HistoryTimeoutTask task= (HistoryTimeoutTask)pendingTimeouts.get(broadcastId);
        if (task != null) {
             handler.removeCallbacks(task);
             pendingTimeouts.remove(broadcastId);
        }
     }

    /**
     * Leaves syncStates and both count maps as they are, so the cancelled syncs get no END
     * callback.
     */
    public void cancelAllTimeouts() {
    	Iterator iterator =pendingTimeouts.keySet().iterator() ;
    	while(iterator.hasNext()){
    		String key = (String)iterator.next();
    		HistoryTimeoutTask task = (HistoryTimeoutTask)pendingTimeouts.get(key);
    		if(task!=null){
    			handler.removeCallbacks(task);
    		}
    	}
    	pendingTimeouts.clear();
    }
    
	public void onDataReceived(LsDeviceInfo deviceInfo ,Object historyData ,ReceiveDataCallback receiveDataCallback ,byte[] rawData){
		try {
	    	  if(deviceInfo == null ||  historyData == null || receiveDataCallback==null){
					 return ;
				}
	        // Only A5 devices are tracked; packets from any other protocol are ignored.
	        if(!ProtocolType.A5.toString().equalsIgnoreCase(deviceInfo.getProtocolType())){
	        	 return ;
	         } 
	        
	         String broadcastId =deviceInfo.getMacAddress() ;
	         if(historyData instanceof PedometerInfo){
	        	   // Dropping the old state lets notifySyncState report START again for the new
	        	   // sync.
	        	   if(this.syncStates.containsKey(broadcastId)){
	        		     syncStates.remove(broadcastId) ;
	        	   }
	        	 
	        	       Integer dataCount = ((PedometerInfo)historyData).getMeasurementDataSize() ;
	        	       this.expectedCounts.remove(broadcastId) ;
	        	       // A null or zero count sends no START and leaves no expected count behind.
	        	       // Later packets then take the fallback path.
	        	       if(dataCount!= null && dataCount !=0){
	        	    	    this.notifySyncState(receiveDataCallback, broadcastId, DataSyncingState.START, 0);
	        	    	    this.expectedCounts.put(broadcastId, dataCount) ;
	        	    	    // a new sync counts its records from zero
	        	    	    this.receivedCounts.remove(broadcastId) ;
	        	    	    cancelTimeout(broadcastId);
	        	    	    scheduleTimeout(broadcastId, receiveDataCallback);	    	   
	        	    	    }
	            }else { 
	            	if(this.expectedCounts.get(broadcastId)!=null){
	            		// Once END has been reported, more packets are ignored until the next
	            		// PedometerInfo.
	            		if(this.isSyncEnded(broadcastId)==false){
		 	    		  int receiveRecordNum =0 ;
			 	    	     if(receivedCounts.get(broadcastId)==null){
			 	    	    	 receiveRecordNum =0 ;
			 	    	     }else{
			 	    	    	 receiveRecordNum = receivedCounts.get(broadcastId) ;
			 	    	     }
			 	    	    receiveRecordNum = receiveRecordNum + this.countRecords(historyData, rawData) ; 
			 	    	   receivedCounts.put(broadcastId, receiveRecordNum) ;            	 	    	
		            		// Integer percent of received over expected: with 40 expected and 22
		            		// received, 22*100/40 gives 55. The cap keeps progress for any
		            		// non-final packet at 99 or below, so only END carries 100.
		            		int progress =  receiveRecordNum* 100 /this.expectedCounts.get(broadcastId);
		            		progress = progress>99 ?99 : progress ; 
		            		DataSyncingState newState ;
		            		// Reaching or passing the expected count ends the sync right away: 44
		            		// of 40 still reports END at 100. Otherwise the timeout is re-armed
		            		// and SYNCING is sent.
		            		if(this.expectedCounts.get(broadcastId) - this.receivedCounts.get(broadcastId)<=0){
		                         cancelTimeout(broadcastId);
		                            newState = DataSyncingState.END;
		                            progress = 100 ;
		                            this.notifySyncState(receiveDataCallback, broadcastId, newState, progress);
		            		}else{
		            			cancelTimeout(broadcastId);
		            			newState =DataSyncingState.SYNCING;
		            			 scheduleTimeout(broadcastId, receiveDataCallback);
		            			this.notifySyncState(receiveDataCallback, broadcastId, newState, progress);
		            		}
	            		}
	            	}else{
	            		// With no announced count, a sleep or heart rate packet of five or more
	            		// entries starts a sync, and only the timeout can end it. Each such packet
	            		// re-arms the timeout, even when notifySyncState drops the repeated START.
	            		if(historyData  instanceof PedometerSleepData || historyData instanceof PedometerHeartRateData){
		            		boolean enoughRecord = hasEnoughRecords(historyData) ;
		            		if(enoughRecord){
		            				if(this.isSyncEnded(broadcastId)==false){
		            					    this.notifySyncState(receiveDataCallback, broadcastId, DataSyncingState.START, 0);
		                        	    	cancelTimeout(broadcastId);
		                        	    	scheduleTimeout(broadcastId, receiveDataCallback);
		            				}
		            		}
	            		} 
	            		
	            	}
	            	
	            }
		 	}catch (Exception ex) {
		 		String message = "start receive historyData err, "  +ex.toString() ;
	        	this.logEvent(deviceInfo.getMacAddress(), message, false );
			 }
		}
	
	/**
	 * stop history sync data
	 */
	 public void stopHistoryReceive(String broadcastId) {
		 String formatted = formatMacAddress(broadcastId) ;
		 try { 
		            if(formatted!=null){
		            		HistoryTimeoutTask task =(HistoryTimeoutTask)pendingTimeouts.get(formatted) ;
		            		if(task!= null){
			 		    	      handler.removeCallbacks(task);
			 		    		 pendingTimeouts.remove(formatted) ; 
		            		}
		            }else{
		            	// Here formatted is null, so the warning is logged with a null ID.
		            	this.logWarning(formatted, "stop receive history data err, broadcastID="+broadcastId);
		            }
					 
		      }catch (Exception ex) {
		    	  this.logEvent(formatted, "stop receive history data err,"+ ex.toString(),false);
	         }
		 }
	 
}
