/*
 * Checks each TestReport check method against its pass, warning and fail cases, using reports and
 * TrackSample packets built by hand in the helpers. report passes a ServInfo string through a
 * blank-padded Telegram record and updateFromServInfo, so each test starts either with a valid
 * ServInfo (VALID) or with none (the empty string). A check method is given packet lists or
 * receiver counts and returns whether it passed. It clears allTestsPassed on failure and adds rows
 * to reportColumns, and assertRows compares the label and result columns as a whole. In most
 * checks a deviation fails with a valid ServInfo and only warns without one; the 10/s rate fails
 * in both cases.
 */
package de.dordefen.livestream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the protocol check's report, each TestReport method with its pass, warning and fail cases. */
@RunWith(RobolectricTestRunner.class)
public class TestReportTest {

    /**
     * Semicolon-separated fields: guideline 01.2, the three service texts, brake type ROLLERBRAKE
     * and the count 25, which becomes expectedErrorCount.
     */
    static final String VALID = "01.2;Examplo;BB-ALS-BOX;3.4.1;ROLLERBRAKE;25";

    /** A DLOC record of the list with the given ServInfo and protocol version, read by Telegram.parse. */
    static Telegram telegram(String servInfo, String protocol) {
        byte[] r = new byte[180];
        // Every byte not overwritten below stays a space.
        Arrays.fill(r, (byte) ' ');
        // ISO-8859-1 has one byte per character, so servInfo.length() is also the number of bytes
        // to copy.
        System.arraycopy(servInfo.getBytes(StandardCharsets.ISO_8859_1), 0, r, 73, servInfo.length());
        System.arraycopy(protocol.getBytes(StandardCharsets.ISO_8859_1), 0, r, 154, protocol.length());
        return Telegram.parse(r, 0);
    }

    /** A report as the controller starts it, after a passed start/stop test. */
    static TestReport report(String servInfo) {
        TestReport r = new TestReport();
        r.servInfo = telegram(servInfo, "02.00");
        // Parses ServInfo into the report's fields before any check runs.
        r.updateFromServInfo();
        // Starting from true lets each test see whether a check clears the flag.
        r.allTestsPassed = true;
        return r;
    }

    /** A data packet as AsaParser makes it from the roller brake: packet no, device time in ms after 10:00:00. */
    static TrackSample sample(long no, int millis) {
        TrackSample s = new TrackSample();
        s.createdAt = new Date();
        s.livestreamVersion = "1.2";
        s.livestreamVersionNumber = 1.2;
        // Only the time part varies: millis 10000 gives 10:00:10.000, and 1500 gives 10:00:01.500.
        s.setDateText(String.format(Locale.ROOT, "2026-12-16T10:%02d:%02d.%03d", millis / 60000, millis / 1000 % 60, millis % 1000));
        s.type = "BRAKE";
        s.mode = TrackSample.BrakeMode.BRAKE;
        s.axle = 1;
        s.packetNo = no;
        s.manufacturer = "Examplo";
        s.model = "BB-ALS-BOX";
        s.version = "3.4.1";
        // Both wheels get finite brake force, speed, slip and wheel weight, which
        // checkTransmittedValues lists as brakeforce, speed, slip and wheel_weight.
        for (TrackSample.Bounds b : new TrackSample.Bounds[] {s.left, s.right}) {
            b.brakeForce = 1.5;
            b.speed = 2.5;
            b.slip = 0.25;
            b.wheelWeight = 400;
        }
        // The chained assignment sets all three flags to true.
        s.valuesFinite = s.valid = s.parsed = true;
        return s;
    }

    /** The first and the last packet of a run: counter first..last over millis of device time. */
    static ArrayList<TrackSample> span(long first, long last, int millis) {
        // Two packets stand for a whole run; the rate checks below get their numbers from these
        // two ends alone.
        return new ArrayList<>(Arrays.asList(sample(first, 0), sample(last, millis)));
    }

    /** An error message as AsaParser reads it: error/@value as text and as number. */
    static TrackSample error(String value, double weight) {
        // Only createdAt and the error are set, and the text and number may disagree, as
        // testMaxError's cases use.
        TrackSample s = new TrackSample();
        s.createdAt = new Date();
        s.errorText = value;
        s.errorValue = weight;
        return s;
    }

    static void assertRows(TestReport r, String label, String... results) {
        // Column 0 must hold the label once per row and column 1 the results in order, so an extra
        // or a missing row also fails.
        assertEquals(Collections.nCopies(results.length, label), r.reportColumns[0]);
        assertEquals(Arrays.asList(results), r.reportColumns[1]);
    }

    @Test
    public void updateFromServInfoTakesOnlyProtocol0200WithGuideline012() {
        TestReport r = report(VALID);
        assertTrue(r.servInfoValid);
        assertEquals(25, r.expectedErrorCount);
        assertEquals(TestReport.BrakeType.ROLLERBRAKE, r.brakeType);
        assertEquals(Arrays.asList("Examplo", "BB-ALS-BOX", "3.4.1"), Arrays.asList(r.serviceName, r.serviceVersion, r.serviceType));
        // The brake type is matched regardless of case, so platebrake2 gives PLATEBRAKE2.
        assertEquals(TestReport.BrakeType.PLATEBRAKE2, report("01.2;Examplo;BB-ALS-BOX;3.4.1;platebrake2;25").brakeType);
        assertEquals(TestReport.BrakeType.PLATEBRAKE4, report("01.2;Examplo;BB-ALS-BOX;3.4.1;PLATEBRAKE4;10").brakeType);
        // An unknown brake type still leaves ServInfo valid, with brakeType UNKNOWN.
        TestReport other = report("01.2;Examplo;BB-ALS-BOX;3.4.1;APPLICATION;25");
        assertTrue(other.servInfoValid);
        assertEquals(TestReport.BrakeType.UNKNOWN, other.brakeType);

        // wrong protocol, wrong guideline (compared as text), blank ServInfo and none at all reset a valid report
        for (Telegram t : new Telegram[] {telegram(VALID, "02.01"), telegram("1.2;Examplo;BB-ALS-BOX;3.4.1;ROLLERBRAKE;25", "02.00"),
                telegram("", "02.00"), null}) {
            // A fresh valid report in each round shows that updateFromServInfo resets the fields a
            // valid parse had set.
            r = report(VALID);
            r.servInfo = t;
            r.updateFromServInfo();
            assertFalse(r.servInfoValid);
            assertEquals(-1, r.expectedErrorCount);
            assertEquals(TestReport.BrakeType.UNKNOWN, r.brakeType);
        }

        // a count that is no integer throws before anything is set
        TestReport blank = report("");
        // blank comes from an empty ServInfo, so after the throw its fields still hold the reset
        // values.
        blank.servInfo = telegram("01.2;Examplo;BB-ALS-BOX;3.4.1;ROLLERBRAKE;25/s", "02.00");
        assertThrows(NumberFormatException.class, blank::updateFromServInfo);
        assertFalse(blank.servInfoValid);
        assertEquals(-1, blank.expectedErrorCount);
        assertEquals("", blank.serviceName);
    }

    @Test
    public void testStartStopChecksPacketsAgainstServInfo() {
        TestReport r = report(VALID);
        // Cleared first, so the assertion below shows that a passing check sets the flag back to
        // true.
        r.allTestsPassed = false;
        r.startStopPackets.add(sample(1, 0));
        assertTrue(r.testStartStop(0));
        assertTrue(r.xmlMatchesServInfo);
        assertTrue(r.allTestsPassed);
        assertRows(r, "Start- und Stopp", "✅ START & STOPP Kommandos funktionieren");

        // XML that differs from ServInfo only warns; the first packet names the service
        r = report(VALID);
        TrackSample other = sample(1, 0);
        // Only the model differs from ServInfo's second service field.
        other.model = "BB-ALS-BOX2";
        r.startStopPackets.add(other);
        assertTrue(r.testStartStop(0));
        assertFalse(r.xmlMatchesServInfo);
        // serviceVersion takes the packet's model rather than keeping the ServInfo value.
        assertEquals("BB-ALS-BOX2", r.serviceVersion);
        assertRows(r, "Start- und Stopp", "❗ XML Daten passen nicht zu ServInfo Feld", "✅ START & STOPP Kommandos funktionieren");

        // without ServInfo the type gives the brake type, and an old version is always noted
        r = report("");
        TrackSample old = sample(1, 0);
        old.livestreamVersion = "1.1";
        r.startStopPackets.add(old);
        assertTrue(r.testStartStop(0));
        assertEquals(TestReport.BrakeType.ROLLERBRAKE, r.brakeType);
        // Without ServInfo a version row is written whatever the version; the MOTOR case below
        // notes 1.2 the same way.
        assertRows(r, "Start- und Stopp", "❗ XML-Versionsprüfung hat alte Version 1.1 gefunden", "✅ START & STOPP Kommandos funktionieren");

        r = report("");
        // Axles 0, 0 and 1: the packet with axle 1 gives PLATEBRAKE4, and once it is removed only
        // axle 0 remains, giving PLATEBRAKE2.
        for (int axle : new int[] {0, 0, 1}) {
            TrackSample plate = sample(1, 0);
            plate.type = "BRAKE_PLATE";
            plate.axle = axle;
            r.startStopPackets.add(plate);
        }
        assertTrue(r.testStartStop(0));
        assertEquals(TestReport.BrakeType.PLATEBRAKE4, r.brakeType);
        r.startStopPackets.remove(2);
        assertTrue(r.testStartStop(0));
        assertEquals(TestReport.BrakeType.PLATEBRAKE2, r.brakeType);

        r = report("");
        TrackSample motor = sample(1, 0);
        // A type with no brake match fails the check, while the START and STOPP row still passes.
        motor.type = "MOTOR";
        r.startStopPackets.add(motor);
        assertFalse(r.testStartStop(0));
        assertEquals(TestReport.BrakeType.UNKNOWN, r.brakeType);
        assertFalse(r.allTestsPassed);
        assertRows(r, "Start- und Stopp", "❗ XML-Versionsprüfung hat alte Version 1.2 gefunden",
                "❌ Dienstangabe\"MOTOR\" ist falsch", "✅ START & STOPP Kommandos funktionieren");
        // A null type is treated like an unknown one instead of throwing.
        motor.type = null;
        assertFalse(r.testStartStop(0));
        assertEquals(TestReport.BrakeType.UNKNOWN, r.brakeType);

        // no packet: START failed; packets after the stop: STOPP failed
        r = report(VALID);
        // No packets means START failed, and that single row replaces the version and service
        // rows.
        assertFalse(r.testStartStop(0));
        assertEquals("START Kommando fehlgeschlagen. ", r.startStopMessage);
        assertRows(r, "Start- und Stopp", "❌ START Kommando fehlgeschlagen");
        r = report(VALID);
        r.startStopPackets.add(sample(1, 0));
        // The argument counts packets after the stop; 2 instead of 0 fails STOPP even though a
        // packet arrived.
        assertFalse(r.testStartStop(2));
        assertFalse(r.allTestsPassed);
        assertEquals("STOPP Kommando fehlgeschlagen. ", r.startStopMessage);
        assertRows(r, "Start- und Stopp", "❌ STOPP Kommando fehlgeschlagen");
    }

    @Test
    public void test3HzBandFailsOnlyWithServInfo() {
        TestReport r = report(VALID);
        // Counter 100 to 129 is 30 packets over 10 s of device time, so 3.0/s; the band 2.4 - 3.6
        // is 3 plus or minus 20 percent.
        r.test3HzPackets = span(100, 129, 10000);
        assertTrue(r.test3Hz(0));
        assertEquals(3.0, r.rate3Hz, 1e-9);
        assertTrue(r.allTestsPassed);
        assertRows(r, "Übertragungsrate 3/s", "✅ Test der Übertragungsrate bestanden, aktuell 3.0, erwartet 2.4 - 3.6");

        r = report(VALID);
        // 40 packets over 10 s give 4.0/s, above 3.6, which fails with VALID.
        r.test3HzPackets = span(1, 40, 10000);
        assertFalse(r.test3Hz(0));
        assertFalse(r.allTestsPassed);
        assertRows(r, "Übertragungsrate 3/s", "❌ Test der Übertragungsrate nicht bestanden, aktuell 4.0, erwartet 2.4 - 3.6");

        // The same rate without ServInfo only warns: the check passes and rate3HzMessage holds the
        // text.
        r = report("");
        r.test3HzPackets = span(1, 40, 10000);
        assertTrue(r.test3Hz(0));
        assertTrue(r.allTestsPassed);
        assertEquals("Übertragungsrate weicht ab. aktuell 4.0, erwartet 2.4 - 3.6", r.rate3HzMessage);
        assertRows(r, "Übertragungsrate 3/s", "❗ Übertragungsrate weicht ab, aktuell 4.0, erwartet 2.4 - 3.6");

        // An empty list fails even without ServInfo.
        r = report("");
        assertFalse(r.test3Hz(0));
        assertFalse(r.allTestsPassed);
        assertRows(r, "Übertragungsrate 3/s", "❌ Keine Daten empfangen");
    }

    @Test
    public void test10HzBandAlwaysDecides() {
        TestReport r = report(VALID);
        // 120 packets over 10 s give 12.0, the upper end of 8.0 - 12.0, which still passes.
        r.test10HzPackets = span(1, 120, 10000);
        assertTrue(r.test10Hz(0));
        assertEquals(12.0, r.rate10Hz, 1e-9);
        assertRows(r, "Übertragungsrate 10/s", "✅ Test der Übertragungsrate bestanden, aktuell 12.0, erwartet 8.0 - 12.0");

        r = report("");
        // 79 packets give 7.9, just below the band, and this check fails even without ServInfo.
        r.test10HzPackets = span(1, 79, 10000);
        assertFalse(r.test10Hz(0));
        assertFalse(r.allTestsPassed);
        assertRows(r, "Übertragungsrate 10/s", "❌ Test der Übertragungsrate nicht bestanden, aktuell 7.9, erwartet 8.0 - 12.0");

        r = report(VALID);
        assertFalse(r.test10Hz(0));
        assertRows(r, "Übertragungsrate 10/s", "❌ Keine Daten empfangen");
    }

    @Test
    public void testMaxHzExpectsErrorCountThenServInfoThen3() {
        // a passed error test's count wins over ServInfo's; the counter span has no +1 here
        TestReport r = report(VALID);
        // A passed error test with errorCount 10 sets the expected rate to 10, so the band is 8.0
        // - 12.0.
        r.errorPassed = true;
        r.errorCount = 10;
        // Counter 1 to 101 over 10 s gives (101 - 1) / 10 = 10.0.
        r.testMaxPackets = span(1, 101, 10000);
        assertTrue(r.testMaxHz(0));
        assertEquals(10.0, r.rateMax, 1e-9);
        assertRows(r, "Übertragungsrate Max.", "✅ Test der Übertragungsrate bestanden, aktuell 10.0, erwartet 8.0 - 12.0");

        r = report(VALID);
        // Without a passed error test, ServInfo's count of 25 gives 20.0 - 30.0, and 10.0 fails.
        r.testMaxPackets = span(1, 101, 10000);
        assertFalse(r.testMaxHz(0));
        assertFalse(r.allTestsPassed);
        assertRows(r, "Übertragungsrate Max.", "❌ Test der Übertragungsrate nicht bestanden, aktuell 10.0, erwartet 20.0 - 30.0");

        r = report("");
        // With neither source the expected rate is 3, so the band is 2.4 - 3.6 and the miss only
        // warns.
        r.testMaxPackets = span(1, 101, 10000);
        assertTrue(r.testMaxHz(0));
        assertTrue(r.allTestsPassed);
        assertRows(r, "Übertragungsrate Max.", "❗ Übertragungsrate weicht ab, aktuell 10.0, erwartet 2.4 - 3.6");

        r = report("");
        assertFalse(r.testMaxHz(0));
        assertRows(r, "Übertragungsrate Max.", "❌ Keine Daten empfangen");
    }

    @Test
    public void testMaxErrorReadsTheFirstErrorValue() {
        TestReport r = report(VALID);
        // The data packet is skipped. The first error, -24.6, gives errorValue 24.6 and errorCount
        // 25, which matches ServInfo's 25, and the later -3 is not used.
        r.errorPackets.addAll(Arrays.asList(sample(1, 0), error("-24.6", -24.6), error("-3", -3)));
        assertTrue(r.testMaxError(0));
        assertEquals(24.6, r.errorValue, 1e-9);
        assertEquals(25, r.errorCount);
        assertTrue(r.allTestsPassed);
        assertRows(r, "Fehler Übertragungsrate", "✅ Test max. Übertragungsrate bestanden, Fehler: -24.6");

        // with ServInfo the count must be its maximum rate; without, any negative value passes
        r = report(VALID);
        // -10 gives a count of 10, which differs from ServInfo's 25.
        r.errorPackets.add(error("-10", -10));
        assertFalse(r.testMaxError(0));
        assertEquals(10, r.errorCount);
        assertFalse(r.allTestsPassed);
        assertRows(r, "Fehler Übertragungsrate", "❌ Test max. Übertragungsrate nicht bestanden, Fehler: -10");
        // Without ServInfo the count of 10 is kept and passes.
        r = report("");
        r.errorPackets.add(error("-10", -10));
        assertTrue(r.testMaxError(0));
        assertEquals(10, r.errorCount);

        r = report("");
        // A positive value fails and resets errorCount to -1 and errorValue to NaN.
        r.errorPackets.add(error("5", 5));
        assertFalse(r.testMaxError(0));
        assertEquals(-1, r.errorCount);
        assertTrue(Double.isNaN(r.errorValue));
        assertRows(r, "Fehler Übertragungsrate", "❌ Test max. Übertragungsrate nicht bestanden, Fehler: 5");

        r = report(VALID);
        r.errorCount = 7;
        // Neither error counts: "zu schnell" has an infinite number and the empty text has -25. So
        // the earlier count of 7 is reset to -1, and the row reports that no packet with an error
        // value came.
        r.errorPackets.addAll(Arrays.asList(sample(1, 0), error("zu schnell", Double.NEGATIVE_INFINITY), error("", -25)));
        assertFalse(r.testMaxError(0));
        assertEquals(-1, r.errorCount);
        assertRows(r, "Fehler Übertragungsrate", "❌ Test max. Übertragungsrate nicht bestanden, Kein Paket mit Fehlerwert erhalten");

        // no packet at all keeps the earlier count
        r = report(VALID);
        // With an empty list the count stays 7 and only the message records the failure.
        r.errorCount = 7;
        assertFalse(r.testMaxError(0));
        assertEquals(7, r.errorCount);
        assertFalse(r.allTestsPassed);
        assertEquals("Test max. Übertragungsrate nicht bestanden, Keine Pakete erhalten", r.errorMessage);
    }

    @Test
    public void testUnicastWantsDataOnlyAtTheChosenReceiver() {
        TestReport r = report(VALID);
        // The arguments are the data counts at the chosen and at the other receiver; 5 and 0 pass
        // with a single row.
        assertTrue(r.testUnicast(5, 0));
        assertTrue(r.allTestsPassed);
        assertRows(r, "An einen", "✅ Daten am ausgewählten Empfänger erhalten");

        r = report(VALID);
        // Data at the other receiver adds a second, failing row.
        assertFalse(r.testUnicast(5, 3));
        assertFalse(r.allTestsPassed);
        assertRows(r, "An einen", "✅ Daten am ausgewählten Empfänger erhalten", "❌ Daten am nicht ausgewählten Empfänger erhalten");

        r = report(VALID);
        // Nothing at the chosen receiver fails, even though the other one stayed quiet.
        assertFalse(r.testUnicast(0, 0));
        assertRows(r, "An einen", "❌ Keine Daten am ausgewählten Empfänger erhalten", "✅ Keine Daten am nicht ausgewählten Empfänger erhalten");

        r = report(VALID);
        // -1 for the other receiver gives the same rows as 0, but the check returns false.
        assertFalse(r.testUnicast(5, -1));
        assertRows(r, "An einen", "✅ Daten am ausgewählten Empfänger erhalten", "✅ Keine Daten am nicht ausgewählten Empfänger erhalten");
    }

    @Test
    public void testBroadcastWantsDataAtBothReceivers() {
        TestReport r = report(VALID);
        // Each receiver gets its own row, and a 0 at either one fails.
        assertTrue(r.testBroadcast(3, 4));
        assertTrue(r.allTestsPassed);
        assertRows(r, "An alle", "✅ Daten am ersten Empfänger erhalten", "✅ Daten am zweiten Empfänger erhalten");

        r = report(VALID);
        assertFalse(r.testBroadcast(0, 4));
        assertFalse(r.allTestsPassed);
        assertRows(r, "An alle", "❌ Keine Daten am ersten Empfänger erhalten", "✅ Daten am zweiten Empfänger erhalten");

        r = report(VALID);
        assertFalse(r.testBroadcast(3, 0));
        assertRows(r, "An alle", "✅ Daten am ersten Empfänger erhalten", "❌ Keine Daten am zweiten Empfänger erhalten");
    }

    static ArrayList<TrackSample> packets(int n) {
        ArrayList<TrackSample> l = new ArrayList<>();
        for (int i = 1; i <= n; i++) {
            // Packet i has counter i and device time i * 100 ms, so five packets cover 0.1 to 0.5
            // s.
            l.add(sample(i, i * 100));
        }
        return l;
    }

    @Test
    public void checkTransmittedValuesNeedsBrakeforceSpeedAndSlip() {
        TestReport r = report(VALID);
        r.startStopPackets = packets(5);
        TrackSample p = r.startStopPackets.get(4);
        // The optional values set to 1 on the fifth packet follow the four required ones in the
        // summary.
        p.axleWeight = p.pedalForce = p.pressurePm = p.pressurePz = p.pressurePz2 = p.pressurePz3 = p.pressurePz4 = p.pressurePz5 = 1;
        p.pressurePz6 = p.pressurePz7 = p.pressurePz8 = p.pressurePz9 = 1;
        assertTrue(r.checkTransmittedValues());
        assertTrue(r.allTestsPassed);
        String all = "✅ brakeforce, speed, slip, wheel_weight, axle_weight, pedalforce, pressure_pm, pressure_pz, pressure_pz2, "
                + "pressure_pz3, pressure_pz4, pressure_pz5, pressure_pz6, pressure_pz7, pressure_pz8, pressure_pz9";
        assertEquals(all, r.valuesSummary);
        assertRows(r, "Übertragene Werte", all);

        // the fifth packet of the first list with five: start/stop, 3/s, max, then 10/s
        r = report(VALID);
        r.startStopPackets = packets(4);
        r.test3HzPackets = packets(4);
        r.testMaxPackets = packets(5);
        r.test10HzPackets = packets(5);
        // testMaxPackets is the first list with five packets, because start/stop and 3/s have
        // four. Its NaN slip and wheel weight drop out, leaving brakeforce and speed.
        r.testMaxPackets.get(4).right.slip = Double.NaN;
        r.testMaxPackets.get(4).left.wheelWeight = Double.NaN;
        assertFalse(r.checkTransmittedValues());
        assertFalse(r.allTestsPassed);
        assertRows(r, "Übertragene Werte", "❌ brakeforce, speed");

        // a value that is there but no number is missing too
        r = report(VALID);
        r.test3HzPackets = packets(5);
        // A single infinite right brake force removes brakeforce, even though the left one is
        // finite.
        r.test3HzPackets.get(4).right.brakeForce = Double.NEGATIVE_INFINITY;
        assertFalse(r.checkTransmittedValues());
        assertEquals("❌ speed, slip, wheel_weight", r.valuesSummary);

        // a roller brake needs both speeds, a plate brake one of them
        r = report(VALID);
        r.test10HzPackets = packets(5);
        // A NaN left speed drops speed for the roller brake that VALID names.
        r.test10HzPackets.get(4).left.speed = Double.NaN;
        assertFalse(r.checkTransmittedValues());
        assertEquals("❌ brakeforce, slip, wheel_weight", r.valuesSummary);
        // A plate brake accepts the finite right speed on its own.
        r.brakeType = TestReport.BrakeType.PLATEBRAKE2;
        assertTrue(r.checkTransmittedValues());
        assertEquals("✅ brakeforce, speed, slip, wheel_weight", r.valuesSummary);
        // With the right speed infinite as well, no speed remains and the plate brake fails too.
        r.test10HzPackets.get(4).right.speed = Double.NEGATIVE_INFINITY;
        assertFalse(r.checkTransmittedValues());

        // without ServInfo a missing value only warns
        r = report("");
        r.test3HzPackets = packets(5);
        // The NaN slip drops out, but the summary starts with ❗ instead of ❌ and allTestsPassed
        // stays true.
        r.test3HzPackets.get(4).left.slip = Double.NaN;
        assertTrue(r.checkTransmittedValues());
        assertTrue(r.allTestsPassed);
        assertEquals("❗ brakeforce, speed, wheel_weight", r.valuesSummary);

        r = report("");
        r.startStopPackets = packets(4);
        // With four packets no list reaches five, so nothing is checked and the summary stays
        // empty.
        assertFalse(r.checkTransmittedValues());
        assertFalse(r.allTestsPassed);
        assertEquals("", r.valuesSummary);
        assertRows(r, "Übertragene Werte", "❌ Keine Werte erhalten");
    }

    /** A data packet keeps its dates through a parcel; an error message has no date, and without createdAt neither comes back. */
    @Test
    public void sampleDatesSurviveAParcelAndMissingOnesStayMissing() {
        // error() sets no date, and createdAt is cleared too, so neither field has a value to
        // write.
        TrackSample undated = error("1", 1);
        undated.createdAt = null;
        for (TrackSample t : new TrackSample[] {sample(7, 1500), undated}) {
            Parcel parcel = Parcel.obtain();
            t.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            TrackSample back = TrackSample.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            // Each field must come back equal, including null for the undated error.
            assertEquals(t.date, back.date);
            assertEquals(t.createdAt, back.createdAt);
        }
    }
}
