/*
 * Forwards settings and queries from the caller to the communication layer, with one public method
 * per command. Each method passes its arguments unchanged to the same-named method on the
 * inherited mGduCommunication, along with an anonymous SocketCallBack. That callback later
 * receives the device reply as a result code and a GduFrame. Because replies arrive through that
 * callback, a method can return before its listener is called. The class keeps no state of its
 * own, and every reply except the one for getCloundInfo goes through the inherited dealCallback,
 * so these commands share one rule for success and failure.
 */
package com.evralix.api.gimbal;

import com.evralix.api.GduSettingManager;
import com.evralix.gdusocket.GduCommunication;
import com.evralix.gdusocket.SocketCallBack;
import com.evralix.gdusocketmodel.GduFrame;

public class GimbalGtir800
  extends Gimbal
{
  public GimbalGtir800(GduCommunication gduCommunication) {
    // The constructor only hands the communication object to Gimbal. setImgMode, declared on the
    // same line, passes the mode before the callback in its forwarded call, while every other
    // method here passes the callback first.
    super(gduCommunication); } public void setImgMode(byte mode, final GduSettingManager.OnSettingListener onSettingListener) { this.mGduCommunication.setImgMode(mode, new SocketCallBack()
      {
        // Runs when the reply to the image mode command is delivered, not when setImgMode returns.
        public void callBack(byte code, GduFrame bean)
        {
          // Turning code and bean into a listener call is left to dealCallback, so changing the
          // rule there changes every method in this class except getCloundInfo at once.
          GimbalGtir800.this.dealCallback(code, bean, onSettingListener);
        }
      }); } public void setInfraredVideoFps(final GduSettingManager.OnSettingListener onSettingListener, byte fps) { this.mGduCommunication.setInfraredVideoFps(new SocketCallBack()
      {
        public void callBack(byte code, GduFrame bean)
        {
          // The fps byte is forwarded as given, and no range check is made in this class.
          GimbalGtir800.this.dealCallback(code, bean, onSettingListener);
        }
      },  fps); } public void setLightingAlgorithm(final GduSettingManager.OnSettingListener onSettingListener, byte type) { this.mGduCommunication.setLightingAlgorithm(new SocketCallBack()
      {
        public void callBack(byte code, GduFrame bean)
        {
          // setLightingAlgorithm and the single-byte methods after it, up to setContrast, follow
          // this same pattern: one byte forwarded unchanged and the reply routed through
          // dealCallback.
          GimbalGtir800.this.dealCallback(code, bean, onSettingListener);
        }
      },  type); } public void setAmplification(final GduSettingManager.OnSettingListener onSettingListener, byte times) { this.mGduCommunication.setAmplification(new SocketCallBack()
      {
        public void callBack(byte code, GduFrame bean)
        {
          GimbalGtir800.this.dealCallback(code, bean, onSettingListener);
        }
      },  times); } public void setColor(final GduSettingManager.OnSettingListener onSettingListener, byte mode) { this.mGduCommunication.setColor(new SocketCallBack()
      {
        public void callBack(byte code, GduFrame bean)
        {
          GimbalGtir800.this.dealCallback(code, bean, onSettingListener);
        }
      },  mode); } public void setOverlay(final GduSettingManager.OnSettingListener onSettingListener, byte lay) { this.mGduCommunication.setOverlay(new SocketCallBack()
      {
        public void callBack(byte code, GduFrame bean)
        {
          GimbalGtir800.this.dealCallback(code, bean, onSettingListener);
        }
      },  lay); } public void setTempSwitch(final GduSettingManager.OnSettingListener onSettingListener, boolean on) { this.mGduCommunication.setTempSwitch(new SocketCallBack()
      {
        public void callBack(byte code, GduFrame bean)
        {
          // setTempSwitch is the only setter here that takes a boolean, and
          // GduCommunication.setTempSwitch decides how it is encoded.
          GimbalGtir800.this.dealCallback(code, bean, onSettingListener);
        }
      },  on); } public void setThermometryPointType(final GduSettingManager.OnSettingListener onSettingListener, byte type) { this.mGduCommunication.setThermometryPointType(new SocketCallBack()
      {
        public void callBack(byte code, GduFrame bean)
        {
          GimbalGtir800.this.dealCallback(code, bean, onSettingListener);
        }
      },  type); } public void setThermometryType(final GduSettingManager.OnSettingListener onSettingListener, byte type) { this.mGduCommunication.setThermometryType(new SocketCallBack()
      {
        public void callBack(byte code, GduFrame bean)
        {
          GimbalGtir800.this.dealCallback(code, bean, onSettingListener);
        }
      },  type); } public void setShutterAutoOnOff(final GduSettingManager.OnSettingListener onSettingListener, byte type) { this.mGduCommunication.setShutterAutoOnOff(new SocketCallBack()
      {
        public void callBack(byte code, GduFrame bean)
        {
          GimbalGtir800.this.dealCallback(code, bean, onSettingListener);
        }
      },  type); } public void updateIrFirmware(final GduSettingManager.OnSettingListener onSettingListener, byte type) { this.mGduCommunication.updateIrFirmware(new SocketCallBack()
      {
        public void callBack(byte code, GduFrame bean)
        {
          GimbalGtir800.this.dealCallback(code, bean, onSettingListener);
        }
      },  type); } public void setLuminosity(final GduSettingManager.OnSettingListener onSettingListener, byte rank) { this.mGduCommunication.setLuminosity(new SocketCallBack()
      {
        public void callBack(byte code, GduFrame bean)
        {
          GimbalGtir800.this.dealCallback(code, bean, onSettingListener);
        }
      },  rank); } public void setContrast(final GduSettingManager.OnSettingListener onSettingListener, byte rank) { this.mGduCommunication.setContrast(new SocketCallBack()
      {
        public void callBack(byte code, GduFrame bean)
        {
          GimbalGtir800.this.dealCallback(code, bean, onSettingListener);
        }
      },  rank); } public void setPointPosition(final GduSettingManager.OnSettingListener onSettingListener, short x, short y) { this.mGduCommunication.setPointPosition(new SocketCallBack()
      {
        public void callBack(byte code, GduFrame bean)
        {
          // x and y are signed shorts, so callers must keep coordinates within -32768 to 32767
          // before narrowing, or they wrap silently.
          GimbalGtir800.this.dealCallback(code, bean, onSettingListener);
        }
      },  x,  y); } public void setRectangle(final GduSettingManager.OnSettingListener onSettingListener, short width, short height, short centerX, short centerY) { this.mGduCommunication.setRectangle(new SocketCallBack()
      {
        public void callBack(byte code, GduFrame bean)
        {
          // width, height, centerX and centerY are forwarded in exactly this order, and all four
          // share the type short, so a swapped pair still compiles but describes a different
          // rectangle.
          GimbalGtir800.this.dealCallback(code, bean, onSettingListener);
        }
      },  width,  height,  centerX,  centerY); } public void setFocalDistance(final GduSettingManager.OnSettingListener onSettingListener, byte type, byte function) { this.mGduCommunication.setFocalDistance(new SocketCallBack()
      {
        public void callBack(byte code, GduFrame bean)
        {
          // type is forwarded before function, and both are bytes, so swapping them at a call site
          // is not caught by the compiler.
          GimbalGtir800.this.dealCallback(code, bean, onSettingListener);
        }
      },  type,  function); } public void setPicSaveType(final GduSettingManager.OnSettingListener onSettingListener, byte saveMode) { this.mGduCommunication.setPicSaveType(new SocketCallBack()
      {
        public void callBack(byte code, GduFrame bean)
        {
          GimbalGtir800.this.dealCallback(code, bean, onSettingListener);
        }
      },  saveMode); } public void setVideoSaveType(final GduSettingManager.OnSettingListener onSettingListener, byte saveMode) { this.mGduCommunication.setVideoSaveType(new SocketCallBack()
      {
        public void callBack(byte code, GduFrame bean)
        {
          GimbalGtir800.this.dealCallback(code, bean, onSettingListener);
        }
      },  saveMode); } public void setShutterMakeup(final GduSettingManager.OnSettingListener onSettingListener) { this.mGduCommunication.setShutterMakeup(new SocketCallBack()
      {
        public void callBack(byte code, GduFrame bean)
        {
          // setShutterMakeup and setSceneMakeUp send nothing but the command itself, so the
          // listener is their only argument.
          GimbalGtir800.this.dealCallback(code, bean, onSettingListener);
        }
      }); } public void setSceneMakeUp(final GduSettingManager.OnSettingListener onSettingListener) { this.mGduCommunication.setSceneMakeUp(new SocketCallBack()
      {
        public void callBack(byte code, GduFrame bean)
        {
          GimbalGtir800.this.dealCallback(code, bean, onSettingListener);
        }
      }); } public void getCloundInfo(final GduSettingManager.OnSettingListener onSettingListener) { this.mGduCommunication.getCloundInfo(new SocketCallBack()
      {
        public void callBack(byte code, GduFrame bean)
        {
          // getCloundInfo bypasses dealCallback: success needs both code 0 and a non-null frame,
          // and the frame itself goes to onSetSucceed so the caller can read the returned data. A
          // code of 0 with a null frame counts as failure, and onSettingListener is called without
          // a null check, so callers must pass one.
          if (code == 0 && bean != null) {
            onSettingListener.onSetSucceed(bean);
          } else {
            onSettingListener.onSetFailed();
          } 
        }
      }); } public void getCameraInfo(final GduSettingManager.OnSettingListener onSettingListener) { this.mGduCommunication.getCameraInfo(new SocketCallBack()
      {
        public void callBack(byte code, GduFrame bean)
        {
          // getCameraInfo is a query, but unlike getCloundInfo it goes through dealCallback, so
          // whatever that method does with the frame applies here.
          GimbalGtir800.this.dealCallback(code, bean, onSettingListener);
        }
      }); } public void setTakePhoto(final GduSettingManager.OnSettingListener onSettingListener, byte mode, byte interval, byte num) { this.mGduCommunication.setTakePhoto(new SocketCallBack()
      {
        public void callBack(byte code, GduFrame bean)
        {
          // mode, interval and num are signed Java bytes, so a count such as 200 must be passed as
          // (byte) 200, which reads as -56 in Java.
          GimbalGtir800.this.dealCallback(code, bean, onSettingListener);
        }
      },  mode,  interval,  num);
  }
}
