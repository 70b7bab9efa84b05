/*
 * Packs one Ido2ProtocolData.FlashItemPiece to bytes with toBytes, feeds them to
 * DataParser.parserData and reads back the first entry of its half-hour list, so packing and
 * parsing are checked against each other.
 */
package com.valdatec.app.devices;

import static org.junit.Assert.assertEquals;

import com.ixtanix.peripheral.protocol.Ido2ProtocolData;
import com.valdatec.app.pedometerdata.DataParser;
import com.valdatec.app.pedometerdata.PedometerData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FiveMinuteRecordTest {

    /** A five-minute record as the protocol packs it reads back whole: activity is its 10 bits. */
    @Test
    public void theParserReadsTheActivityTheRecordHolds() throws Exception {
        Ido2ProtocolData.FlashItemPiece piece = new Ido2ProtocolData.FlashItemPiece();
        piece.time.year = 3;
        piece.time.mon = 5;
        piece.time.mday = 14;
        piece.time.hour = 9;
        piece.time.min = 20;
        piece.steps = 1200;
        piece.distance = 900;
        piece.calories = 45;
        piece.floors = 3;
        // 300 is below 1024, so it fits the 10-bit field with no high bits lost; a value of 1024
        // or more would not come back whole.
        piece.activity = 300;

        DataParser parser = new DataParser();
        parser.parserData(piece.toBytes());

        // The only record parsed is read back as index 0 of the half-hour list.
        PedometerData halfHour = parser.getHalfHourDataList().get(0);
        assertEquals(1200, halfHour.getStep());
        assertEquals(300, halfHour.getActivity());
    }
}
