/*
 * Singleton factory that decides which worker class serves a device. The choice rests on the
 * device's protocol type string, compared without regard to case. createUpgrader builds connection
 * workers, while createDataWorker and createSyncWorker build data workers, each with its own
 * mapping from protocol to class. createFileUpgradeWorker picks a file, model or process upgrade
 * worker from the upgrade file and hands it one of the shared queues from WorkerQueues. That
 * choice also depends on whether the worker registered for the same MAC address is already
 * upgrading. Protocol types that no branch matches fall through to a generic or default class.
 */
package com.calrovia.ble.device;

import android.annotation.SuppressLint;
import android.content.Context;

import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.history.WorkerRegistry;
import com.calrovia.ble.core.log.BaseLogger;
import com.calrovia.ble.core.log.type.LogType;
import com.calrovia.ble.device.queue.WorkerQueues;
import com.calrovia.ble.device.task.AbstractDataWorker;
import com.calrovia.ble.device.task.DataWorker;
import com.calrovia.ble.device.callback.A6UpgradeWorker;
import com.calrovia.ble.device.callback.BloodPressureDeviceSession;
import com.calrovia.ble.device.callback.DefaultUpgradeWorker;
import com.calrovia.ble.device.callback.GlucoseWorker;
import com.calrovia.ble.device.callback.WechatDeviceSession;
import com.calrovia.ble.device.callback.WechatUpgradeWorker;
import com.calrovia.ble.device.task.sync.A5DataWorker;
import com.calrovia.ble.device.task.sync.A6DataWorker;
import com.calrovia.ble.device.task.sync.DefaultDataWorker;
import com.calrovia.ble.device.task.upgrade.FileUpgradeWorker;
import com.calrovia.ble.device.task.upgrade.ModelUpgradeWorker;
import com.calrovia.ble.device.task.upgrade.ProcessUpgradeWorker;
import com.calrovia.ble.device.worker.A5Worker;
import com.calrovia.ble.device.worker.A6Worker;
import com.calrovia.ble.device.worker.DeviceWorker;
import com.calrovia.ble.device.worker.GenericWorker;
import com.calrovia.ble.device.worker.WechatWorker;
import com.calrovia.ble.device.worker.WorkerCallback;
import com.calrovia.ble.telephony.FileNameParser;

import java.io.File;
import java.util.Queue;

/**
 * 升级管理工厂类
 */
@SuppressLint("DefaultLocale")
public final class UpgradeManager extends BaseLogger {

	private static final String TAG = UpgradeManager.class.getSimpleName() ;
	/**
	 * Created lazily by getInstance under the class lock and never reset.
	 */
	private static UpgradeManager instance ;
	
	private UpgradeManager(){
		
	}
	
	/**
	 * Takes the class lock on every call, so two threads can never build two instances on first
	 * use.
	 */
	public static UpgradeManager getInstance(){
		synchronized (UpgradeManager.class) {
			if(instance ==null){
				instance = new UpgradeManager() ;
			}
			return instance ;
		}
	}
	
    /**
     * Blocks the calling thread for 5 seconds. On interrupt it sets the interrupt flag again so
     * code further up still sees it, logs, and returns false. createFileUpgradeWorker ignores the
     * result, so an interrupt only cuts the delay short.
     */
    private boolean waitBeforeUpgrade()
    {
    	 try{
    		 Thread.sleep(5000);
    		 return true ;
    	  }catch (InterruptedException e){
    		  Thread.currentThread().interrupt();
    		  e.printStackTrace();
    		  this.printLogMessage(this.getGeneralLogInfo(null , "delay upgrading,has exception.....", LogType.Program_Exception,null, true));
	          return false ;
    	  }
    }
	
    /**
     * A5 maps to A5Worker and A6 to A6Worker. Any of the five WeChat types maps to WechatWorker,
     * which is the only one given the whole device info. Everything else, including a null
     * protocol type (equalsIgnoreCase(null) is false), gets a GenericWorker.
     */
    public DeviceWorker createUpgrader(LsDeviceInfo deviceInfo , WorkerCallback workerCallback){
    	 String protocolType = deviceInfo.getProtocolType() ;
    	if(ProtocolType.A5.toString().equalsIgnoreCase(protocolType)){
			 return new A5Worker(deviceInfo.getMacAddress(),workerCallback); 
		 }else if(ProtocolType.A6.toString().equalsIgnoreCase(protocolType)){
			 return new A6Worker(deviceInfo.getMacAddress(),workerCallback); 
		 }
    	 else if(ProtocolType.WECHAT_CALL_PEDOMETER.toString().equalsIgnoreCase(protocolType)
    			 ||(ProtocolType.WECHAT_PEDOMETER.toString().equalsIgnoreCase(protocolType) || ProtocolType.WECHAT_WEIGHT_SCALE.toString().equalsIgnoreCase(protocolType)
    					 || ProtocolType.WECHAT_GLUCOSE_METER.toString().equalsIgnoreCase(protocolType))||ProtocolType.WECHAT.toString().equalsIgnoreCase(protocolType)){
			 return new WechatWorker( deviceInfo,workerCallback); 
		  }else{
			 return new GenericWorker(deviceInfo.getMacAddress(),workerCallback); 
		 }
        
    }
    
    /**
     * 数据同步实例工厂类，根据设备的协议版本进行处理
     */
    public DataWorker createDataWorker(Context context,LsDeviceInfo deviceInfo){
        // Locks on the singleton, so concurrent callers build workers one at a time. This mapping
        // differs from createUpgrader: A5 is grouped with the WeChat pedometers, and STANDARD gets
        // the blood pressure session.
        synchronized (this) {
            AbstractDataWorker syner =null;
            String btVersion = deviceInfo.getProtocolType();
            if(ProtocolType.A5.toString().equalsIgnoreCase(btVersion) || ProtocolType.WECHAT_PEDOMETER.toString().equalsIgnoreCase(btVersion) || ProtocolType.WECHAT_CALL_PEDOMETER.toString().equalsIgnoreCase(btVersion) ){
            	syner = new WechatUpgradeWorker(deviceInfo.getMacAddress(),deviceInfo,context);
            }else if(ProtocolType.A6.toString().equalsIgnoreCase(btVersion)){
            	syner = new A6UpgradeWorker(deviceInfo.getMacAddress(),deviceInfo,context);
            }else if(ProtocolType.WECHAT_WEIGHT_SCALE.toString().equalsIgnoreCase(btVersion) ){
            	syner = new  WechatDeviceSession(deviceInfo.getMacAddress(),deviceInfo,context);
            }else if(ProtocolType.WECHAT_GLUCOSE_METER.toString().equalsIgnoreCase(btVersion) ){//微信血糖仪
            	syner  = new GlucoseWorker(deviceInfo.getMacAddress(),deviceInfo,context);
            }else if(ProtocolType.STANDARD.toString().equalsIgnoreCase(btVersion) ){
            	syner  = new BloodPressureDeviceSession(deviceInfo.getMacAddress(),deviceInfo,context); 
            }else{
    		   syner = new DefaultUpgradeWorker(deviceInfo.getMacAddress(),deviceInfo,context);
    		}
            return syner ;
            
        }
    }
    
    
    /**
     * 设备升级
     * @param macAddress
     * @param upgradeFile
     * @return
     */
    public DataWorker createFileUpgradeWorker(Context context,String macAddress,File upgradeFile ){
    	   // The upper-cased name is used for logging and for model parsing alike.
    	   String fileName  = upgradeFile.getName().toUpperCase() ;
    		// Files the checker accepts skip model parsing entirely and go to a FileUpgradeWorker.
    		if(UpgradeFileChecker.getInstance().accepts(upgradeFile)){
    			this.printLogMessage(this.getSupperLogInfo(macAddress, "upgrade file name="+fileName, LogType.Upgrade_Message, null, true));
    			DataWorker existUpgradeRunner = WorkerRegistry.getInstance().getWorker(macAddress) ;
    			Queue commandBuffer = null ;
    			// While this device's registered worker is still upgrading, the new job is placed
    			// on the busy file queue instead of the normal one.
    			if(existUpgradeRunner != null && existUpgradeRunner.getUpgradeStatus() == DeviceUpgradeStatus.UPGRADING){
    				 commandBuffer = WorkerQueues.getBusyFileQueue();
    			 }else{
    				 commandBuffer  = WorkerQueues.getFileQueue();
    			 }
    			 return new FileUpgradeWorker(context,macAddress, commandBuffer, upgradeFile);
    		}else{
    		  // For other files, the name must yield a nonzero update model and a non-null check
    		  // model. Otherwise null is returned, so callers must handle a null worker.
    		  int updateModel =  FileNameParser.parseUpdateModel(fileName) ;
    		  String checkModel = FileNameParser.parseCheckModel(fileName) ;
    		  if(updateModel ==0|| checkModel==null){
    			  this.printLogMessage(this.getGeneralLogInfo(macAddress, "faield to send upgrade request,update model ("+updateModel+") or check model("+checkModel+") is invalid...",LogType.Upgrade_Message,null,false));
    			  return null ;
    		  }else{
    			  // A check model the checker knows gives a model upgrade on the model queue. Any
    			  // other gives a process upgrade on the process queue.
    			  if(UpgradeFileChecker.getInstance().isKnownModel(checkModel)){
    				     DataWorker existUpgradeRunner =  WorkerRegistry.getInstance().getWorker(macAddress) ;
    				      // If an upgrade is running, the caller is held for 5 seconds. It does
    				      // not wait for that upgrade to finish and does not check its status
    				      // again.
    				      if(existUpgradeRunner != null && existUpgradeRunner.getUpgradeStatus() == DeviceUpgradeStatus.UPGRADING){
    				    	  this.printLogMessage(this.getGeneralLogInfo(macAddress, "delay 5s from upgrade worker...", LogType.Upgrade_Message,null, true));
    				    	  this.waitBeforeUpgrade();
    				      } 
    					  this.printLogMessage(this.getSupperLogInfo(macAddress, "upgrade file name="+fileName+"; update model="+updateModel+"; check model="+checkModel, LogType.Upgrade_Message, null, true));
    					  Queue commandQuene = WorkerQueues.getModelQueue();
    				       ModelUpgradeWorker upgradeRunner = new ModelUpgradeWorker(context,macAddress,commandQuene,upgradeFile) ; 
    				       upgradeRunner.setModels(updateModel, checkModel);  //设置check model 
    				       return upgradeRunner ;
    			  }else {
    				  this.printLogMessage(this.getSupperLogInfo(macAddress, "upgrade process >> update model="+updateModel+"; check model="+checkModel+" ; file name="+fileName, LogType.Upgrade_Message, null, true));
    				  Queue commandQuene = WorkerQueues.getProcessQueue();
    				      ProcessUpgradeWorker upgradeRunner = new ProcessUpgradeWorker(context,macAddress,commandQuene,upgradeFile) ; 
    				      upgradeRunner.setModels(updateModel, checkModel);  //设置check model 
    				       return upgradeRunner ;
    			  }
    		  }
    	    }
    }
    
    
    /**
     * Maps A5 and A6 to their own sync workers and all other types to DefaultDataWorker. Unlike
     * createDataWorker, it takes no lock.
     */
    public DataWorker createSyncWorker(Context context,LsDeviceInfo deviceInfo){
    	 if(ProtocolType.A5.toString().equalsIgnoreCase(deviceInfo.getProtocolType())){
			 return new A5DataWorker(deviceInfo.getMacAddress(),deviceInfo,context); 
		 }else if(ProtocolType.A6.toString().equalsIgnoreCase(deviceInfo.getProtocolType())){
			 return new A6DataWorker(deviceInfo.getMacAddress(),deviceInfo,context); 
		 }
    	 else{
			 return new DefaultDataWorker(deviceInfo.getMacAddress(),deviceInfo,context); 
		 }
    }
	
}
