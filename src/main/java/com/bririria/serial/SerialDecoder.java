/*
 * Decodes a Manchester-encoded serial stream carried in 16-bit audio samples into bytes, then
 * assembles those bytes into checksummed packets in a ring buffer. DecodeAnalogSample takes one
 * sample per call: it turns the signal into levels with hysteresis, measures each run of equal
 * levels, and turns single- and double-length runs into bits. SaveNewDecodedBit frames those bits
 * as a start bit, eight data bits least significant first, and a stop bit; ReceiveByte then runs
 * the packet state machine. All state is static, so there is one decoder per process. A caller
 * polls IsNewPacketAvailable and then drains the packet with GetNewRxPacket.
 */
package com.bririria.serial;

import android.util.Log;

public final class SerialDecoder {
    public static final int MAX_RX_PACKET_LENGTH = 120;
    public static final short AUDIO_COM_PACKET_HDR_LENGTH = 5;

    /**
     * At 44100 samples per second and a 6000 Hz Manchester clock, one half-bit lasts 44100 / 6000
     * = 7 samples by integer division. A single run is therefore accepted at 5 to 9 samples and a
     * double run at 12 to 16.
     */
    static final int SERIAL_BAUD_RATE = 3000;
    static final int CLK_TOLERANCE = 2;
    static final int MANCHESTER_CLK_RATE = (2 * SERIAL_BAUD_RATE); //6KHz Manchester serial encoding

    static final int ANALOG_SAMPLE_RATE = 44100;
    static final int MAX_DBL_CLK_LEN = ((ANALOG_SAMPLE_RATE / MANCHESTER_CLK_RATE) * 2) + CLK_TOLERANCE;
    static final int MIN_DBL_CLK_LEN = ((ANALOG_SAMPLE_RATE / MANCHESTER_CLK_RATE) * 2) - CLK_TOLERANCE;

    static final int MAX_CLK_LEN = (ANALOG_SAMPLE_RATE / MANCHESTER_CLK_RATE) + CLK_TOLERANCE;
    static final int MIN_CLK_LEN = (ANALOG_SAMPLE_RATE / MANCHESTER_CLK_RATE) - CLK_TOLERANCE;

    static final int MANCH_CLK_LEN = (ANALOG_SAMPLE_RATE / MANCHESTER_CLK_RATE);

    /**
     * A low level must rise above 100 to read high, and a high level must fall to -100 or below to
     * read low, so values between the thresholds keep the previous level.
     */
    static final int HYSTERESIS = 100;
    static final int DC_OFFSET = 0;
    static final int MIN_POSITIVE_VAL = (DC_OFFSET + HYSTERESIS);
    static final int MIN_NEGATIVE_VAL = (DC_OFFSET - HYSTERESIS);

    static final int DECST_IDLE = 0;
    static final int DECST_RX_START_BIT = 1;
    static final int DECST_RX_DATA_BITS = 2;
    static final int DECST_RX_STOP_BIT = 3;

    static final byte RX_SIG_BYTE_1 = 0x35; // '5'
    static final byte RX_SIG_BYTE_2 = 0x53; // 'S'


    // RX State Machine States
    static final int RXS_READY = 0;
    static final int RXS_LENGTH = 1;
    static final int RXS_SIG_2 = 2;
    static final int RXS_DATA = 3;
    static final int RXS_PACKET_IN = 4;

    static final String TAG = "SerialDecoder";



    static byte byRxState;
    static boolean bLastClockWasDoubleLength;
    static short wDecodeClockCount;
    static byte byBitSampleCnt;
    static boolean bLastDecodedBitValue;
    static boolean bNewSampleBitValue;
    static boolean bLastSampleBitValue;
    static boolean bNewBitValueOnLastClock;
    /**
     * Set the first time clock sync becomes valid and cleared only by SerialDecoderInit, whereas
     * bClockSyncValid is cleared by any bad run.
     */
    public static boolean bClockSyncValidSinceStart;
    static short byLength;
    static short byCheckSum;

    static byte byDecodeState;
    static byte byDecodedBits;
    static short byDecodedByte;
    public static boolean bClockSyncValid;

    public static boolean bCompatibilityMode;

    /**
     * Ring buffer of 255 entries. The packet in progress starts at byReadIndex, which RxReset
     * moves up to byWriteIndex.
     */
    static final short RXBUFFERSIZE = 255;

    static short [] byRxBuffer;

    static class RX_BUFFER_DATA {
        static short byReadIndex;
        static short byWriteIndex;
    }

    static {
        byRxBuffer = new short[RXBUFFERSIZE];
    }

    public static void SerialDecoderInit(){
        Log.i(TAG, "Initializing!");

        bLastClockWasDoubleLength = false;

        byBitSampleCnt = 0;
        bLastDecodedBitValue = false;
        bNewBitValueOnLastClock = false;
        bClockSyncValidSinceStart = false;

        UpdateClockSync(true);
        ResetDecoder();
        // Discards any partly received packet by emptying the buffer.
        RxReset();
        Log.i(TAG, String.format( "Initialized! [compatibility=%d]", bCompatibilityMode ? 1 : 0 ));
    }


    static void ResetDecoder(){
        byDecodeState = DECST_IDLE;
        byDecodedBits = 0;
        byDecodedByte = 0;
    }

    /**
     * Presets the state so the next single or double run saves the inverse of true, a 0.
     * SaveNewDecodedBit needs that 0 to move from the start bit into data bits.
     */
    static void OnStartBitRx(){
        byDecodeState = DECST_RX_START_BIT;
        bNewBitValueOnLastClock = true;
        bLastClockWasDoubleLength = true;
        byBitSampleCnt = 1;
        bLastDecodedBitValue = true;
    }

    public static void DecodeAnalogSample(short wSample){

        // The threshold depends on the previous level, which gives the hysteresis.
        if (bLastSampleBitValue) {
            if (wSample > MIN_NEGATIVE_VAL) {
                bNewSampleBitValue = true;
            } else {
                bNewSampleBitValue = false;
            }
        } else {
            if (wSample > MIN_POSITIVE_VAL) {
                bNewSampleBitValue = true;
            } else {
                bNewSampleBitValue = false;
            }
        }

        if (bNewSampleBitValue == bLastSampleBitValue) {
            // The run length saturates at 127, the byte maximum, and each further equal sample
            // keeps clearing clock sync.
            if (byBitSampleCnt < Byte.MAX_VALUE){
                byBitSampleCnt++;
            } else {
                UpdateClockSync(true);
            }
        } else {

            // A level change ends the run and its length is classified. For example, 7 equal
            // samples make a single run, 14 a double run, and 10 neither.
            if (WasThisClockSingleLength(byBitSampleCnt)) {
                UpdateClockSync(false);
                if (byDecodeState == DECST_IDLE){
                    ResetDecoder();
                }

                // After a double run, a single run is the other half of a bit and saves the
                // opposite value. After single runs, every second one saves a repeat of the last
                // bit, because bNewBitValueOnLastClock skips the run that just followed a saved
                // bit.
                if (bLastClockWasDoubleLength) { // the other half of this new clocks' bit
                    SaveNewDecodedBit(!bLastDecodedBitValue);
                } else {
                    if (bNewBitValueOnLastClock) {
                        bNewBitValueOnLastClock = false;
                    } else {
                        SaveNewDecodedBit(bLastDecodedBitValue);
                    }
                }
                bLastClockWasDoubleLength = false;
            }
            else if (WasThisClockDoubleLength(byBitSampleCnt)) {
                UpdateClockSync(false);

                if (byDecodeState == DECST_IDLE){
                    // In compatibility mode any double run while idle starts a byte; otherwise
                    // only a double run that ends with a fall to low does.
                    if (bCompatibilityMode) {
                        OnStartBitRx();
                    } else {
                        if (bNewSampleBitValue == false) { // start bit only on a transition to low
                            OnStartBitRx();
                        }
                    }
                } else {
                    if (bLastClockWasDoubleLength) { //other clock half of a previous bit
                        SaveNewDecodedBit(!bLastDecodedBitValue);
                    } else {
                        SaveNewDecodedBit(bLastDecodedBitValue);
                    }
                }

                bLastClockWasDoubleLength = true;
            } else {
                if ((bNewSampleBitValue == false) && (byDecodeState == DECST_IDLE) && (byBitSampleCnt > (MIN_DBL_CLK_LEN+4))) { //if encounter time equal to manch 1,1,1,1,1 + a couple tolerance and new sample is low and byDecodeState == DECST_IDLE we're looking at a start bit
                    OnStartBitRx();
                } else {
                    // Any other run length clears clock sync and drops the byte being framed.
                    UpdateClockSync(true);
                    ResetDecoder();
                }
            }

            // The sample that caused the level change counts as the first sample of the new run.
            byBitSampleCnt = 1;
        }

        bLastSampleBitValue = bNewSampleBitValue;
    }


    /**
     * Consumes one bit per call. The start bit must be 0, the next eight bits are ORed in least
     * significant first, and a stop bit of 1 hands the byte to ReceiveByte. A wrong start or stop
     * bit drops the byte.
     */
    static void SaveNewDecodedBit(boolean bNewBitVal){
        byte bit;
        short w;
        byte byTempState;

        bNewBitValueOnLastClock = true;
        bLastDecodedBitValue = bNewBitVal;

        if (bNewBitVal) {
            bit = 1;
        }
        else {
            bit = 0;
        }

        byTempState = byDecodeState;

        if (byTempState == DECST_IDLE){ // this should never happen
            ResetDecoder();
        } else if (byTempState == DECST_RX_START_BIT){
            if (bNewBitVal == false) {
                byDecodeState = DECST_RX_DATA_BITS;
            } else {
                ResetDecoder();
            }
        } else if (byTempState == DECST_RX_DATA_BITS){
            w = byDecodedByte;
            // Example: bits arriving as 1,0,1,0,1,1,0,0 build 0b00110101, which is 0x35.
            w = (short) (w | (bit<<byDecodedBits));
            byDecodedByte = w;
            byDecodedBits ++;

            if (byDecodedBits >= 8){
                byDecodeState = DECST_RX_STOP_BIT;
            }
        } else if (byTempState ==  DECST_RX_STOP_BIT){
            if (bNewBitVal) {
                ReceiveByte(byDecodedByte);
            }
            ResetDecoder();
        }
    }


    /**
     * Empties the buffer by moving the read index to the write index, then waits for a first
     * signature byte.
     */
    static void RxReset(){
        byRxState = RXS_READY; // first byte
    RX_BUFFER_DATA.byReadIndex = RX_BUFFER_DATA.byWriteIndex;
}

    /**
     * Every accepted byte is stored and added to byCheckSum, including both signature bytes and
     * the length. The length therefore counts the whole packet: '5', the length, 'S', the payload
     * and the checksum byte.
     */
    static void ReceiveByte(short b){
        byte byState = byRxState;

        if (byState == RXS_READY){
            if (b != RX_SIG_BYTE_1){
                Log.e(TAG, String.format( "b != RX_SIG_BYTE_1 [b=%d]", b ));
                RxReset();
                return;
            }
            // The checksum restarts here, and this signature byte is added to it after the state
            // checks.
            byRxState = RXS_LENGTH;
            byCheckSum = 0;
        }
        else if (byState == RXS_LENGTH){
            if (IsRxPacketLengthValid(b) == false){
                RxReset();
                return;
            }
            byRxState = RXS_SIG_2;
            byLength = b;
        }
        else if (byState == RXS_SIG_2){
            if (b != RX_SIG_BYTE_2){
                Log.e(TAG, String.format( "b != RX_SIG_BYTE_2 [b=%d]", b ));
                RxReset();
                return;
            }
            byRxState = RXS_DATA;
        }
        else if (byState == RXS_DATA){
            // The byte that brings the stored count to byLength is the checksum and must equal the
            // low 8 bits of the sum so far. Example: with length 4, '5', 4 and 'S' are stored, 3 +
            // 1 == 4, so the fourth byte must be 0x35 + 4 + 0x53 = 140.
            if (( GetRxBytesAvailable()+1 ) == byLength) {
                if (b != (byCheckSum & 0xFF)) {
                    Log.e(TAG, String.format( "RXS_PACKET_BAD_CHKSUM [%d != %d]", b, byCheckSum & 0xFF));
                    RxReset();
                    return;
                }
                // The checksum byte is still stored below, so the buffer then holds the full
                // packet.
                byRxState = RXS_PACKET_IN;
            }
        }
        else if (byState == RXS_PACKET_IN){
            // A byte that arrives before the caller drains the finished packet discards that
            // packet.
            Log.e(TAG, "RXS_PACKET_BAD_STATE");
            //error, the byRxState is not set to "ready" after packet CHECKSUM verified ok + data
            RxReset();
            return;
        }

        if (AddByteToRxBuff(b) == false){
            Log.e(TAG, "RXS_PACKET_BAD_RX");
            RxReset();
            return;
        }
        byCheckSum += b;
    }

    public static boolean IsNewPacketAvailable(){
        return (byRxState == RXS_PACKET_IN);
    }

    static short GetNextRxByte(){
        short b;

        b = byRxBuffer[RX_BUFFER_DATA.byReadIndex];
        RX_BUFFER_DATA.byReadIndex++;
        if (RX_BUFFER_DATA.byReadIndex >= RXBUFFERSIZE){
            RX_BUFFER_DATA.byReadIndex = 0;
        }

        return b;
    }

    /**
     * Copies stored bytes into packet at indexes 0 through length, stopping early when none
     * remain, then empties the buffer. It returns true only if the bytes run out inside the loop.
     * For example, with length 5 and five stored bytes, indexes 0 to 4 are copied, index 5 finds
     * none, and the result is true.
     */
    public static boolean GetNewRxPacket(short [] packet, int length){
        int i;
        boolean bResult = false;

        Log.i(TAG, "GetNewRxPacket");
        for(i = 0; i <= length; ++i){
            if (GetRxBytesAvailable() == 0) {
                bResult = true;
                break;
            }

            packet[i] = GetNextRxByte();
        }

        RxReset();
        return bResult;
    }

    /**
     * Equal indexes count as an empty buffer. Right after RxReset() the first stored byte makes
     * the count 1.
     */
    static short GetRxBytesAvailable(){
        short byAvailable;

        // Example with wraparound: write index 3 and read index 250 give 255 - 250 + 3 = 8 bytes.
        if (RX_BUFFER_DATA.byWriteIndex >= RX_BUFFER_DATA.byReadIndex){
            byAvailable = (short) (RX_BUFFER_DATA.byWriteIndex - RX_BUFFER_DATA.byReadIndex);
        } else {
            byAvailable = (short) (RXBUFFERSIZE - RX_BUFFER_DATA.byReadIndex + RX_BUFFER_DATA.byWriteIndex);
        }

        return byAvailable;
    }

    /**
     * The write index wraps to zero once it reaches 255, so after each store it lies between 0 and
     * 254.
     */
    static boolean AddByteToRxBuff(short b){
        if (RX_BUFFER_DATA.byWriteIndex >= RXBUFFERSIZE) {
            // error, buffer overflow
            return false;
        } else {
            // store to the next buffer memory location
            byRxBuffer[RX_BUFFER_DATA.byWriteIndex] = b;
            // increment the buffer rx index
            RX_BUFFER_DATA.byWriteIndex++;
            // if the write index is now >= the buffer size
            if (RX_BUFFER_DATA.byWriteIndex >= RXBUFFERSIZE){
                // roll it back to zero, which is the first buffer location
                RX_BUFFER_DATA.byWriteIndex = 0;
            }
        }
        return true;
    }

    /**
     * A bad run clears sync and the counter. Each good run counts up to 1000, and the next good
     * run after that sets sync valid, so 1001 good runs in a row are needed.
     */
    static void UpdateClockSync(boolean bStartOver){
        if (bStartOver == true) {
            bClockSyncValid = false;
            wDecodeClockCount = 0;
        } else {
            if (wDecodeClockCount < 1000) {
                wDecodeClockCount++;
            } else {
                bClockSyncValid = true;
                bClockSyncValidSinceStart = true;
            }
        }
    }

    // '5', the length, 'S' and the checksum make the shortest packet that can end.
    static boolean IsRxPacketLengthValid(short len){
        return (len >= 4 && len <= MAX_RX_PACKET_LENGTH);
    }

    static boolean WasThisClockDoubleLength(byte nSampleCount){
        if ((nSampleCount >= MIN_DBL_CLK_LEN) && (nSampleCount <= MAX_DBL_CLK_LEN)) {
            return true;
        }
        return false;
    }


    static boolean WasThisClockSingleLength(byte nSampleCount){
        if ((nSampleCount >= MIN_CLK_LEN) && (nSampleCount <= MAX_CLK_LEN)) {
            return true;
        }
        return false;
    }

}
