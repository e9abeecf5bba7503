package com.jalvelin.ebeam.pen.sdk;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.jalvelin.ebeam.pen.sdk.listener.CalibrationResultCallback;
import com.jalvelin.ebeam.pen.sdk.listener.PenEventListener;
import com.jalvelin.ebeam.pen.sdk.listener.PenMessageListener;

/**
 * SDK에서 제공되는 Controller 클래스 입니다.
 * APP에서 필요한 연결 정보를 전달하고, 이에 따라 처리해야 하는 동작들에 대해서도 명령합니다.
 * 펜 데이터와 이벤트는 Listener를 통해 전달됩니다.
 */

public final class EBeamSPController {
    /**
     * 이코드는 SDK 멤버변수에 대한 처리입니다.
     */
    private static volatile EBeamSPController instance = null;                ///< SDK 전체 Controller
    private PenController penConnection;                                    ///< BlueTooth통신에 대한 모듈

    private PenMessageHandler messageHandler = new PenMessageHandler();        ///< 분석된 Pen 정보들에 대한 모듈
    private PenEventHandler eventHandler = new PenEventHandler();            ///< 통신모듈에서 발생하는 이벤트들을 Application으로 전달하기 위한 모듈

    private EventHandler dataDispatcher;                                    ///< 수신된 데이터들을 Controller에게 전달해주는 Handler


    /**
     * 생성자.
     * 블루투스 통신과 이벤트 수신에 대한 객체 생성 및 각각의 Handler 생성합니다.
     * 생성된 이벤트 수신 객체에 Handler에 Connection의 결과들을 전달하는 로직이 추가되어 있는 Callback을 추가합니다.
     *
     * @param context
     */
    private EBeamSPController(Context context) {
        // The connection gets its event and data handlers first. The dispatcher is attached last,
        // after its callback is set, so no raw message reaches a dispatcher without a callback.
        penConnection = new PenController(context);            // create connection manager
        penConnection.setEventHandler(eventHandler);        // set handler for pen events
        penConnection.setStatusHandler(messageHandler);      // set drain for status messages

        dataDispatcher = new EventHandler();                // create message dispatcher
        dataDispatcher.setCallback(new MessageCallback() {    // set data drain for raw datagrams

            @Override
            public void onMessage(int message, int arg1, int arg2, Object obj) {
                /**
                 * 13번 메세지(데이터그램)를 수신하면, 전달이 허용된 경우
                 * 메세지 핸들러로 넘겨 펜 데이터로 분석되도록 합니다.
                 */
                if (message == 13 && DeviceCapabilities.isDatagramForwardingEnabled()) {
                    // A new Message is built for each forwarded datagram. Calling handleMessage
                    // directly parses it synchronously on the dispatcher's thread instead of
                    // queueing it.
                    Message msg = new Message();
                    msg.what = message;
                    msg.obj = obj;
                    messageHandler.handleMessage(msg);
                }
            }
        });
        penConnection.setDatagramHandler(dataDispatcher);
    }

    /**
     * penSDK의 인스턴스를 생성한다.
     * 기존에 생성된 적이 있다면 새롭게 생성 된다.
     *
     * @param context
     * @return 생성된 인스턴스
     */
    public static EBeamSPController create(Context context) {
        synchronized (EBeamSPController.class) {
            // create always builds a new controller and replaces the singleton. The previous
            // controller is not disconnected here, but it is released once the new one has bound
            // UartService, so references obtained earlier hear nothing more from the pen.
            EBeamSPController previous = instance;
            instance = new EBeamSPController(context);
            if (previous != null)
                previous.penConnection.release();
        }
        return instance;
    }

    /**
     * return instance.
     * SDK 인스턴스 정보를 리턴합니다.
     *
     * @return instance 값 리턴
     */
    public static EBeamSPController getInstance() {
        // Returns null until create has been called at least once.
        return instance;
    }

    /**
     * return PenMessageListener.
     * 분석된 펜 데이터를 전달받는 Listener 정보를 리턴합니다.
     *
     * @return 등록된 PenMessageListener
     */
    public PenMessageListener getPenMessageListener() {
        return messageHandler.getListener();
    }

    /**
     * MessageListener 설정합니다.
     * 새 Listener가 설정되면 기존에 등록된 Listener는 대체 됩니다.
     *
     * @param listener implement된 Listener
     */
    public void setPenMessageListener(final PenMessageListener listener) {
        messageHandler.setListener(listener);
    }

    /**
     * return PenEventListener.
     * SDK 내부적으로 EventHandler에서 전달하는 펜상태에 대한 Listener를 리턴합니다.
     *
     * @return penEventListener 값을 리턴합니다.
     */
    public PenEventListener getPenEventListener() {
        return eventHandler.getListener();
    }

    /**
     * PenEventListener set Method.
     * SDK 내부적으로 EventHandler에서 전달하는 펜상태에 대한 Listener를 설정합니다.
     *
     * @param listener 펜 상태를 전달받을 Listener
     */
    public void setPenEventListener(final PenEventListener listener) {
        eventHandler.setListener(listener);
    }

    /**
     * Bluetooth 장비에 연결을 시도할때 사용합니다.
     *
     * @param devName
     * @param devId
     */
    public void connect(String devName, String devId) {
        penConnection.connect(devName, devId);

    }

    /**
     * 블루투스 장비를 연결을 해지할 때 사용합니다.
     */
    public void disconnect() {
        penConnection.disconnect();

    }

    /**
     * 연결된 블루투스 장비의 이름을 리턴합니다.
     *
     * @return String type name
     */
    public String getDeviceName() {
        return penConnection.getDeviceName();
    }

    /**
     * 연결된 블루투스 장비의 이름을 설정합니다.
     *
     * @param name 설정할 이름
     */
    public void setDeviceName(final String name) {
        penConnection.setDeviceName(name);
    }

    /**
     * 연결된 블루투스 장비의 모드 설정입니다.
     *
     * @param mode
     */
    public void setProjectiveLevel(final int mode) {
        // The projective level is passed to setProjectiveLevel unchanged.
        penConnection.setProjectiveLevel(mode);
    }

    /**
     * 연결된 블루투스 장비의 주소를 리턴합니다.
     *
     * @return String type address
     */
    public String getDeviceAddress() {
        return penConnection.getDeviceAddress();
    }

    /**
     * 디바이스에서 Bluetooth Adapter 정보를 가져옵니다.
     *
     * @return BlueTooth Adapter
     */
    public BluetoothAdapter getBluetoothAdapter() {
        return penConnection.getAdapter();
    }

    /**
     * 연결 상태를 리턴합니다.
     *
     * @return ConnectionState
     */
    public int getConnectionState() {
        return penConnection.getConnectionState();
    }

    /**
     * 디바이스의 Pen모드 사용여부를 리턴합니다.
     *
     * @return boolean type
     */
    public boolean isPenMode() {
        // Pen mode is reported as the connection state of penConnection, not as a separate flag.
        return penConnection.isConnected();
    }

    /**
     * 블루투스 사용 가능 여부를 리턴합니다.
     *
     * @return boolean type
     */
    public boolean isBluetoothEnabled() {
        return penConnection.isBluetoothEnabled();
    }

    /**
     * 호버링 기능의 지원여부를 판단해 줍니다.
     *
     * @return boolean type
     */
    public boolean isHoveringAvailable() {
        return DeviceCapabilities.isHoveringAvailable();
    }

    /**
     * 해당 Pen의 모델 코드를 리턴합니다.
     *
     * @return ModelCODE
     */
    public int getModelCode() {
        return penConnection.getModelCode();
    }

    /**
     * Pen 의 좌표값을 Canvas 상의 Point 로 Mapping 하기 위한 값을 리턴합니다.
     * return PointF : 좌표값을 Return함
     *
     * @param ratioWidth         : Width 비율 값
     * @param ratioHeight        : Height 비율 값
     * @param deviceOrientations : Device Orientation 값 Landscape : false, Portrait ; true
     */
    public PointF getCoordinatePosition(float ratioWidth, float ratioHeight, boolean deviceOrientations) {
        return penConnection.mapPoint(ratioWidth, ratioHeight, deviceOrientations);
    }


    /**
     * 전달된 Calibration Point 들로 Calibration을 요청합니다.
     *
     * @param mCalibrationPoint    Calibration 대상 Point 배열
     * @param mCalibrationListener Calibration 결과를 전달받을 Callback
     */
    @Deprecated
    public void requestCalibrationChanging(@NonNull PointF[] mCalibrationPoint, @Nullable CalibrationResultCallback mCalibrationListener) {

        // Each call starts a separate thread, and the point array is passed on as given.
        CalibrationThread calibrationThread = new CalibrationThread(penConnection, mCalibrationPoint);
        calibrationThread.setCallback(mCalibrationListener);
        calibrationThread.start();
    }


    /**
     * Calibration 될 Screen 영역을 직사각형의 시작과 끝을 파라미터 값으로 받아 Calibration을 요청합니다. (시작점은 좌단 상단, 끝점은 우측 하단)
     *
     * @param startPointF          /calibration 대상이 될 Screen 영역의 시작점 (Left Top)
     * @param endPointF            /calibration 대상이 될 Screen 영역의 종료점 (Right Bottom)
     * @param mCalibrationListener Calibration 결과를 전달받을 Callback
     */
    public void requestCalibrationChanging(@NonNull PointF startPointF, @NonNull PointF endPointF, @Nullable CalibrationResultCallback mCalibrationListener) {
        // Corners run clockwise from the top-left. For example, start (0,0) and end (100,50) give
        // (0,0), (100,0), (100,50), (0,50).
        PointF[] calibrationPoints = {startPointF, new PointF(endPointF.x, startPointF.y), endPointF, new PointF(startPointF.x, endPointF.y)};
        // Each request starts its own thread, and nothing here stops two calibrations from running
        // at the same time. The callback may be null.
        CalibrationThread calibrationThread = new CalibrationThread(penConnection, calibrationPoints);
        calibrationThread.setCallback(mCalibrationListener);
        calibrationThread.start();
    }

    /**
     * Calibration 데이터를 설정합니다.
     *
     * @param ptCurrent
     * @param offset
     * @param ptDevice
     */
    public void setCalibrationData(PointF[] ptCurrent, int offset, PointF[] ptDevice) {
        penConnection.setCalibration(ptCurrent, offset, ptDevice);
    }

    public PointF[] getCalibrationPoint() {
        return penConnection.getCorners();
    }

    public RectF getCalibrationRect() {
        return penConnection.getBounds();
    }

}
