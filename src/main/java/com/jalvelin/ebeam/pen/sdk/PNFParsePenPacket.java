/*
 * Turns raw pen packets into a stream of PenDataClass events delivered to the OnDataListener,
 * which must be set before any parse call. Each packet holds two samples, and each is handled in
 * turn. A sample's raw position is read, turned into x and y, and given a pen state: 1 begins a
 * stroke, 2 drags, 3 lifts and 4 hovers. Large jumps are then checked, the point is smoothed
 * against the previous one, and the sample is emitted. The stroke flag, previous points,
 * lastPenData, zeroCount, jumpCount and the flag fields persist between calls, so samples must
 * arrive in order on one parser. Calling reset clears only part of that state.
 */
package com.jalvelin.ebeam.pen.sdk;

import android.graphics.Point;
import android.util.Log;

import java.util.ArrayList;

/**
 * An EBeam pen packet parser.
 */
class PNFParsePenPacket {
    boolean penDown = false;
    boolean strokeChanged = false;
    ArrayList<Point> pointHistory = null;
    int packetCount = 0;
    /**
     * jumpCount is reset only after it passes 5. An accepted sample does not clear it, so
     * rejections spread over time still add up.
     */
    int jumpCount = 0;                                          ///< count of jumps over speedLimit
    boolean strokeActive = false;                                ///< pen is in or out of stroke
    /**
     * Set by the parsers to 1 when a stroke begins, 2 while dragging, 3 on lift and 4 on hover,
     * and copied into each emitted PenDataClass.
     */
    int penState = 0;                                            ///< PenState
    int prevPenState = 0;                                        ///< Previous PenState
    int idleCount = 0;
    int temperature = 0;
    /**
     * Delta of pen coordinate.
     */
    int deltaXSquared = 0;
    int deltaYSquared = 0;
    /**
     * pen coordinate.
     */
    int x = 0;
    int y = 0;
    int prevX = 0;
    int prevY = 0;
    int prevPrevX = 0;
    int prevPrevY = 0;
    int frameCount = 0;
    /**
     * Distance between consecutive pen coordinates.
     */
    int distance = 0;
    int distanceChange = 0;
    int prevDistance = 0;
    /**
     * Counts consecutive samples with maker status 15. Any contact status sets it back to 0, so
     * only the first 15 after contact can still count as pen-down.
     */
    int zeroCount = 0;
    /**
     * The limit applies to distanceChange, the change in step length between samples, not to the
     * step itself. parsePenPacket sets it back to 600 for every sample.
     */
    int speedLimit = 600;
    //Pen TwoBT Calculation Value
    double calcB = 0;
    double calcC = 0;
    double calcD = 0;
    double calcE = 0;
    /**
     * pressure values.
     */
    float prevPressure = 0;
    float pressure = 0;
    /**
     * current point coordinates,
     * last point coordinates,
     * and the last pen event.
     */
    Point currentPoint = null;
    Point lastPoint = null;
    PenDataClass lastPenData = null;
    /**
     * Called without a null check at every emit, so setDataListener must come before the first
     * parse.
     */
    private PNFParsePenPacket.OnDataListener dataListener = null;            ///< OnDataListener Set/Get Method
    public byte penFlags = 0;                                    ///< Pen Flags: bit 0x01 is set while the right button is pressed
    /**
     * -1 means no sample has been seen yet, so the right-button bit of the first sample is taken
     * as it is.
     */
    public byte lastPenFlags = -1;                                ///< previous pen flags
    public int makerStatus = 0;                                    ///< Pen operation information & Status
    public int lastMakerStatus = 0;                                ///< Pen operation information & Status of previous information
    /**
     * -1 means neither side has been seen yet, so the first sample never produces the extra lift
     * event on a button change.
     */
    public int lastRightState = -1;
    public boolean rightButtonDown = false;
    public int reservedState = 0;

    // LEN Info
    short rawY = 0;
    short rawX = 0;
    short prevRawY = 0;
    short prevRawX = 0;

    /**
     * Pen sensitivity value according to a section.
     */
    final float maxRawValue = 66535.0F;
    final int minPressureRaw = 800;
    final int centerXRaw = 21300;
    final int centerYRaw = 9600;
    final int maxRawX = 22900;
    final int scaleX = 1000;
    final int scaleY = 1000;
    final int offsetYRaw = 8600;
    final int offsetXRaw = 23900;
    final int negativeOffset = -200;
    final int maxRawY = 22300;
    final int pressureLimit = 1800;
    final int scaleFactor = 2;
    final int sizeUnit = 785;
    final int widthRaw = 2255;
    final int heightRaw = 2255;
    final float pressureScale = 6500;

    /**
     * 멤버 객체들을 할당합니다.
     */
    PNFParsePenPacket() {
        currentPoint = new Point();
        lastPoint = new Point();
        lastPenData = new PenDataClass();
        pointHistory = new ArrayList<Point>();
    }

    /**
     * jumpCount, zeroCount, prevPrevX/Y, lastPoint, the flag and button fields and
     * lastMakerStatus are not reset, so they carry into the next session. pointHistory and
     * currentPoint are replaced, so references held elsewhere stop being updated.
     */
    void reset() {
        penDown = false;
        strokeChanged = false;
        pointHistory = new ArrayList<Point>();

        packetCount = 0;
        strokeActive = false;
        penState = 0;
        prevPenState = 0;
        idleCount = 0;
        // The field starts at 0 on construction and becomes 100 here. Nothing else shown assigns
        // it, and every event copies it into Pen_Temperature.
        temperature = 100;
        deltaXSquared = 0;
        deltaYSquared = 0;

        x = 0;
        y = 0;
        prevX = 0;
        prevY = 0;
        frameCount = 0;

        calcB = 0;
        calcC = 0;
        calcD = 0;
        calcE = 0;

        //Len Raw
        this.rawY = 0;
        this.rawX = 0;
        this.prevRawY = 0;
        this.prevRawX = 0;

        distance = 0;
        distanceChange = 0;
        prevDistance = 0;

        currentPoint = new Point();
        lastPenData = new PenDataClass();
    }

    /**
     * Seeds the previous point and raw values from the current one. For the first sample of a
     * stroke the step is therefore 0, and smoothing (2x + x) / 3 leaves x as it is.
     */
    void beginStroke() {
        strokeActive = true;
        penState = 1;
        prevX = x;
        prevPrevX = x;
        prevY = y;
        prevPrevY = y;
        prevRawY = rawY;
        prevRawX = rawX;
        pressure = 0;
        prevPressure = 0;
        prevDistance = 0;
    }

    /**
     * 이동 거리 변화가 speedLimit 을 넘으면 이전 좌표로 되돌리고,
     * 연속으로 5회를 넘으면 진행 중인 Stroke 를 종료합니다.
     *
     * @return 현재 좌표를 버려야 하면 true
     */
    boolean checkSpeedLimit(boolean zeroPressure) {
        // States 4, 5 and 6 skip the check, so hover samples are never dropped or pulled back.
        if (penState == 4 ||
                penState == 5 ||
                penState == 6) return false;
        // Example: prevDistance 100 and distance 800 give distanceChange 700, which is over 600.
        // x, y, the raw values and distance then revert to the previous ones.
        if (distanceChange > speedLimit) {
            jumpCount++;
            x = prevX;
            y = prevY;

            rawX = prevRawX;
            rawY = prevRawY;
            distance = prevDistance;

            // The first five jumps return true, and the caller then drops the sample without
            // updating any history. On the sixth, the counter clears and an active stroke ends
            // with state 3. False is returned, so the reverted point is emitted as a lift.
            if (jumpCount > 5) {
                jumpCount = 0;
                if (strokeActive) {
                    strokeActive = false;
                    penState = 3;
                }
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * 전달받은 펜 패킷 뭉치 중, 펜의 두 개 좌표를 파싱한다.
     *
     * @param buffer 펜 데이터
     * @param modelCode 2 미만이면 압력 값을 1로 전달
     * @param mirror 사용하지 않음
     */
    void parseLegacyPacket(byte[] buffer, int modelCode, boolean mirror) {
        float fDistanceX = 0, fDistanceY = 0;
        int BT = 0;
        int defaultPressure = 0;
        PenDataClass penData;
        // Byte 13 is read unsigned and shared by both samples, so the buffer needs at least 14
        // bytes.
        int pen_id = buffer[13] & 0xFF;
        for (int i = 0; i < 2; i++) {
            penData = new PenDataClass();
            penData.penIndex = pen_id;
            /**
             * Processing x and y coordinates.
             */
            if (i == 0) {
                rawX = combineBytes(buffer[1], buffer[2]);
                // The high byte of raw Y is masked to 7 bits, so combineBytes always gives a
                // non-negative value of at most 32767.
                rawY = combineBytes(buffer[3], (byte) (buffer[4] & 0x7F));
                penFlags = buffer[5];
                makerStatus = buffer[6];
            } else {
                rawX = combineBytes(buffer[7], buffer[8]);
                rawY = combineBytes(buffer[9], (byte) (buffer[10] & 0x7F));
                penFlags = buffer[11];
                makerStatus = buffer[12];
            }

            // Status 15 counts as contact only for the first 15 in a row while hovering is
            // enabled. Every other status counts as contact here.
            if (makerStatus == 15) {
                if (DeviceCapabilities.hoveringEnabled) {
                    if (zeroCount < 1) {
                        BT = 64;
                    } else {
                        BT = 0;
                    }
                } else {
                    BT = 0;
                }
                zeroCount++;
            } else {
                BT = 64;
                zeroCount = 0;
            }

            penData.MakerPenStatus = makerStatus;

            x = rawX;
            // Y is flipped against 66535. For example, rawY 10000 gives y 56535.
            y = (int) (maxRawValue - rawY);
            if (BT == 64) {
                if (strokeActive) {
                    //Pen is Down and Draging......
                    penState = 2;
                } else {
                    //Start Of Write
                    beginStroke();
                }
            } else if (BT == 1) {
                if (strokeActive) {
                    //Pen is Down and Draging......
                    penState = 2;
                }
                //Start Of WRite
                beginStroke();
            } else {
                if (strokeActive) {
                    //Pen Up
                    strokeActive = false;
                    penState = 3;

                } else {
                    //Yes Pen Hover Mode
                    penState = 4;
                }
            }

            //calculation of the road.
            fDistanceX = Math.abs(x - prevX);
            fDistanceY = Math.abs(y - prevY);
            deltaXSquared = (int) (fDistanceX * fDistanceX);
            deltaYSquared = (int) (fDistanceY * fDistanceY);
            distance = (int) (Math.sqrt(deltaXSquared + deltaYSquared));
            distanceChange = Math.abs( distance - prevDistance );
            prevDistance = distance;

            // Weighted smoothing with integer division. For example, x 300 and prevX 0 give (300 +
            // 300 + 0) / 3 = 200.
            x = (x + x + prevX) / 3;
            y = (y + y + prevY) / 3;
            // For statuses 89 and 92, a step shorter than 14 units keeps the previous point, so
            // the emitted point stays put.
            if ((makerStatus == 89 || makerStatus == 92) && distance < 14) {
                x = prevX;
                y = prevY;
            }
            prevX = x;
            prevY = y;

            currentPoint.x = x;
            currentPoint.y = y;

            penData.Pen_RawX = currentPoint.x;
            penData.Pen_RawY = currentPoint.y;
            penData.PenStatus = penState;
            penData.Pen_Temperature = temperature;
            if (modelCode < 2) {
                penData.Pen_Pressure = 1;
            } else {
                // defaultPressure stays 0, so a model code of 2 or more reports pressure 0.
                penData.Pen_Pressure = defaultPressure;
            }
            dataListener.onResultPenEvent(penState, currentPoint.x, currentPoint.y, penData);
        }
    }


    /**
     * synchronized keeps the shared prev and stroke fields consistent between callers. hwPosition
     * only matters in the maker-status format. A, B, Rg and Ts only matter in the length format.
     */
    public synchronized void parsePenPacket(byte[] buffer, int hwPosition, int modelCode,
                                            float A, float B, float Rg, float Ts) {
        PenDataClass penData;
        float dX = 0, dY = 0;
        int Pressure = 0;
        int BT = 0;
        final int POS_ERASER_BUTTON = 0, POS_RIGHT_BUTTON = 1;

        int pen_id = buffer[13] & 0xFF;

        for (int i = 0; i < 2; i++) {
            penData = new PenDataClass();
            penData.penIndex = pen_id;

            // The format is chosen again for every sample. It decides how the bytes are read and
            // whether the button logic below runs.
            if (DeviceCapabilities.usesMakerStatusFormat()) {

                Pressure = 100;
                if (i == 0) {
                    rawX = combineBytes(buffer[1], buffer[2]);
                    rawY = combineBytes(buffer[3], (byte) (buffer[4] & 0x7F));
                    penFlags = buffer[5];
                    makerStatus = buffer[6];

                } else {
                    rawX = combineBytes(buffer[7], buffer[8]);
                    rawY = combineBytes(buffer[9], (byte) (buffer[10] & 0x7F));
                    penFlags = buffer[11];
                    makerStatus = buffer[12];
                }

                // Status 80 is handled exactly like 92, including the rule that freezes steps
                // under 14 units.
                if (makerStatus == 80) makerStatus = 92;

                switch (makerStatus) {
                    case 81:
                    case 82:
                    case 83:
                    case 84:
                    case 86:
                    case 88:
                    case 89:
                    case 92:
                        BT = 64;
                        zeroCount = 0;

                        if (strokeActive) {
                            // A change from one contact status to another during a stroke ends
                            // that stroke. A last event still in state 1 or 2 is sent again as
                            // state 3. With strokeActive false, the contact branch below then
                            // begins a new stroke.
                            if (lastMakerStatus != makerStatus) {
                                strokeActive = false;
                                if (lastPenData != null) {
                                    if (lastPenData.PenStatus == 1 ||
                                            lastPenData.PenStatus == 2) {
                                        lastMakerStatus = lastPenData.MakerPenStatus;
                                        lastPenData.PenStatus = 3;
                                        // The object sent here is the same one emitted earlier.
                                        // Its state is changed to 3 and it is sent again, so a
                                        // listener that kept it sees the change.
                                        dataListener.onResultPenEvent(lastPenData.PenStatus, (int) lastPenData.Pen_RawX,
                                                (int) lastPenData.Pen_RawY, lastPenData);
                                    }
                                    lastPenData = null;
                                }
                            }
                        }
                        break;

                    case 15:

                        if (DeviceCapabilities.hoveringEnabled) {
                            // Example with hovering on: after 81, the first 15 reuses 81 and stays
                            // in contact, and a second 15 lifts. After 89 or 92, the first 15
                            // already lifts.
                            if (zeroCount < 1 && lastMakerStatus != 89 && lastMakerStatus != 92) {
                                makerStatus = lastMakerStatus;
                                BT = 64;
                            } else {
                                BT = 0;
                            }
                        } else {
                            BT = 0;
                        }
                        zeroCount++;

                        break;

                    default:
                        // An unknown status skips the rest of the sample. No event is sent, and no
                        // previous point or lastMakerStatus is updated.
                        continue;
                }

                penData.MakerPenStatus = makerStatus;
                // When status 15 reuses the previous status, that reused value is what is stored,
                // so the chain of 15s compares against it.
                lastMakerStatus = makerStatus;

                boolean coordinateChange = false;

                // Position 1 swaps the axes, 4 swaps and flips both, and any other position flips Y
                // only. For example, rawX 100 and rawY 200 at position 4 give x=66335, y=66435.
                switch (hwPosition) {
                    case 1:
                        x = rawY;
                        y = rawX;
                        break;
                    case 4:
                        x = (int) (maxRawValue - rawY);
                        y = (int) (maxRawValue - rawX);
                        break;
                    default:
                        x = rawX;
                        y = (int) (maxRawValue - rawY);
                        break;
                }

                speedLimit = 600;

                if (BT == 64 && Pressure <= 25) BT = 0;
                if (coordinateChange == true) {
                    x = prevX;
                    y = prevY;
                }
            } else {
                // In the length format, model code 5 carries a pressure value. Other models use a
                // fixed 100, which the final emit reports as 1 when the model code is below 2.
                if (modelCode == 5) {
                    if (i == 0) {
                        // Both lengths are masked to 14 bits, so each lies in 0..16383. The
                        // contact flag is bit 0 of the flag byte, so BT is 0 or 1.
                        rawX = combineBytes(buffer[1], (byte) (buffer[2] & 0x3F));
                        rawY = combineBytes(buffer[3], (byte) (buffer[4] & 0x3F));
                        BT = 1 & buffer[5];
                        // Builds an 11-bit pressure. Bits 5-7 of the flag byte become bits 0-2,
                        // the low 5 bits of the next byte become bits 3-7, and its top 3 bits
                        // become bits 8-10.
                        Pressure = combineBytes(
                                (byte) (((buffer[5] & 0xE0) >> 5) | ((buffer[6] & 0x1F) << 3)),
                                (byte) ((buffer[6] & 0xE0) >> 5)
                        );
                    } else {
                        rawX = combineBytes(buffer[7], (byte) (buffer[8] & 0x3F));
                        rawY = combineBytes(buffer[9], (byte) (buffer[10] & 0x3F));
                        BT = 1 & buffer[11];
                        Pressure = combineBytes(
                                (byte) (((buffer[11] & 0xE0) >> 5) | ((buffer[12] & 0x1F) << 3)),
                                (byte) ((buffer[12] & 0xE0) >> 5)
                        );
                    }
                } else {
                    if (i == 0) {
                        rawX = combineBytes(buffer[1], (byte) (buffer[2] & 0x3F));
                        rawY = combineBytes(buffer[3], (byte) (buffer[4] & 0x3F));
                        BT = 1 & buffer[5];

                        Pressure = 100;
                    } else {
                        rawX = combineBytes(buffer[7], (byte) (buffer[8] & 0x3F));
                        rawY = combineBytes(buffer[9], (byte) (buffer[10] & 0x3F));
                        BT = 1 & buffer[11];

                        Pressure = 100;
                    }
                }

                Log.e("0628", "Len_R==>" + rawX);
                Log.e("0628", "Len_L==>" + rawY);

                // position from the two measured lengths
                calcD = rawX - Rg;
                calcE = calcD * calcD;
                calcD = rawY - Ts;
                calcD *= calcD;
                calcB = (A + calcE - calcD) / B;
                calcD = calcB * calcB;
                calcC = Math.abs(calcE - calcD);
                calcC = Math.sqrt(calcC);
                x = (int) (calcB + 3000.0);
                y = (int) (calcC + 200.0);
                speedLimit = 600;
            }

            Log.e("0628", "000 xxx==>" + x);
            Log.e("0628", "000 yyy==>" + y);

            // In the maker format, BT is only ever 64 or 0. A maker sample without contact
            // therefore falls to the lift or hover branch, and BT == 1 is reached only in the
            // length format.
            if (DeviceCapabilities.usesMakerStatusFormat() && BT == 64) {
                if (strokeActive) {
                    penState = 2;
                } else {
                    // Before a new stroke begins, any last event still in state 1 or 2 is closed
                    // with state 3. Each stroke the listener sees therefore ends in a lift.
                    if (lastPenData != null) {
                        if (lastPenData.PenStatus == 1 ||
                                lastPenData.PenStatus == 2) {
                            lastMakerStatus = lastPenData.MakerPenStatus;
                            lastPenData.PenStatus = 3;
                            dataListener.onResultPenEvent(lastPenData.PenStatus, (int) lastPenData.Pen_RawX,
                                    (int) lastPenData.Pen_RawY, lastPenData);
                        }
                        lastPenData = null;
                    }
                    beginStroke();
                }
            } else {
                if (BT == 1) {
                    if (strokeActive) {
                        penState = 2;
                    } else {
                        if (lastPenData != null) {
                            if (lastPenData.PenStatus == 1 ||
                                    lastPenData.PenStatus == 2) {
                                lastMakerStatus = lastPenData.MakerPenStatus;
                                lastPenData.PenStatus = 3;
                                dataListener.onResultPenEvent(lastPenData.PenStatus, (int) lastPenData.Pen_RawX,
                                        (int) lastPenData.Pen_RawY, lastPenData);
                            }
                            lastPenData = null;
                        }
                        beginStroke();
                    }
                } else {
                    // Losing contact during a stroke gives one lift sample. Further samples
                    // without contact are hovers, and each first closes any event still left open.
                    if (strokeActive) {
                        strokeActive = false;
                        penState = 3;
                    } else {
                        if (lastPenData != null) {
                            if (lastPenData.PenStatus == 1 ||
                                    lastPenData.PenStatus == 2) {
                                lastMakerStatus = lastPenData.MakerPenStatus;
                                lastPenData.PenStatus = 3;
                                dataListener.onResultPenEvent(lastPenData.PenStatus, (int) lastPenData.Pen_RawX,
                                        (int) lastPenData.Pen_RawY, lastPenData);
                            }
                            lastPenData = null;
                        }
                        penState = 4;
                    }
                }
            }

            dX = Math.abs(x - prevX);
            dY = Math.abs(y - prevY);
            deltaXSquared = (int) (dX * dX);
            deltaYSquared = (int) (dY * dY);
            distance = (int) (Math.sqrt(deltaXSquared + deltaYSquared));
            distanceChange = Math.abs(distance - prevDistance);

            // A rejected sample returns here with nothing emitted. The previous point,
            // prevDistance and lastPenData stay as they were, so the next sample is measured
            // against the last accepted one.
            if (!checkSpeedLimit(true)) {
                prevDistance = distance;
                x = (x + x + prevX) / 3;
                y = (y + y + prevY) / 3;
                Log.e("0628", "001 xxx==>" + x);
                Log.e("0628", "001 yyy==>" + y);

                if ((makerStatus == 89 || makerStatus == 92) && distance < 14) {
                    x = prevX;
                    y = prevY;
                }

                // The history shifts by one sample, so prevPrevX and prevPrevY hold the point from
                // two accepted samples back.
                prevPrevX = prevX;
                prevPrevY = prevY;
                prevX = x;
                prevY = y;
                prevRawX = rawX;
                prevRawY = rawY;

                pressure = prevPressure;

                if (DeviceCapabilities.usesMakerStatusFormat()) {
                    if (lastPenFlags != -1) {
                        // Fix last pen flag
                        // check again when sequentially changing flags
                        if ((lastPenFlags & POS_RIGHT_BUTTON) != (penFlags & POS_RIGHT_BUTTON)) {
                            if (strokeActive == false) {
                                penFlags = lastPenFlags;
                            } else if (currentPoint.x == x) {
                                penFlags = lastPenFlags;
                            }
                        }
                    }

                    // Right button is pressed
                    if ((penFlags & POS_RIGHT_BUTTON) == POS_RIGHT_BUTTON) {
                        if (lastRightState == POS_ERASER_BUTTON) {
                            strokeActive = false;
                            penData.bRight = false;
                            penData.Pen_Pressure = Pressure;
                            penData.PenStatus = 3;
                            penData.Pen_Temperature = temperature;
                            dataListener.onResultPenEvent(penData.PenStatus, currentPoint.x, currentPoint.y, penData);
                        }
                        lastRightState = POS_RIGHT_BUTTON;
                        penData.bRight = true;
                    }
                    // Left button is pressed
                    else {
                        if (lastRightState == POS_RIGHT_BUTTON) {
                            strokeActive = false;
                            penData.bRight = true;
                            penData.Pen_Pressure = Pressure;
                            penData.PenStatus = 3;
                            penData.Pen_Temperature = temperature;
                            dataListener.onResultPenEvent(penData.PenStatus, currentPoint.x, currentPoint.y, penData);
                        }
                        lastRightState = POS_ERASER_BUTTON;
                        penData.bRight = false;
                    }
                    lastPenFlags = penFlags;
                    prevPenState = penState;
                }


                // Updated only after the flag check above, which relies on currentPoint still
                // holding the previous emitted point.
                currentPoint.x = x;
                currentPoint.y = y;
                lastPoint.x = x;
                lastPoint.y = y;

                penData.Pen_RawX = currentPoint.x;
                penData.Pen_RawY = currentPoint.y;
                penData.PenStatus = penState;
                penData.Pen_Temperature = temperature;
                // A model code below 2 always reports pressure 1, whatever was parsed.
                if (modelCode < 2) {
                    penData.Pen_Pressure = 1;
                } else {
                    penData.Pen_Pressure = Pressure;
                }
                dataListener.onResultPenEvent(penState, currentPoint.x, currentPoint.y, penData);

                // Kept so that a later status change, new stroke or hover can close it with state
                // 3. The same object is then sent again.
                lastPenData = penData;
            }
        }
    }

    /**
     * 16bit 단위로 합치는 부분
     *
     * @param b1 하위 바이트
     * @param b2 상위 바이트
     * @return 합쳐진 값
     */
    short combineBytes(int b1, int b2) {
        // Little-endian with the result cast to short, so a high byte of 0x80 or more gives a
        // negative value. For example, 0x10 and 0x27 give 0x2710 = 10000.
        return (short) (((b2 & 0xFF) << 8) + (b1 & 0xFF));

    }

    /**
     * set callback for data
     *
     * @param listener
     */
    public void setDataListener(PNFParsePenPacket.OnDataListener listener) {
        dataListener = listener;
    }

    /**
     * Called on each pen data event
     */
    public interface OnDataListener {
        /**
         * called on each pen data event
         *
         * @param statusPen pen status
         * @param x         x coordinate
         * @param y         y coordinate
         * @param penData   pen data
         * @see PenDataClass
         */
        void onResultPenEvent(int statusPen, int x, int y,
                             PenDataClass penData);

        void onResultPenRmdErrorEvent();
    }


}
