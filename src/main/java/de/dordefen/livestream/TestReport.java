/*
 * Records the outcome of a series of livestream checks on a brake tester: start and stop, send
 * rates at 3/s, 10/s and a maximum rate, a reported error value, unicast and broadcast delivery,
 * and which measured values arrive. Each test method reads packet lists or counts from the caller,
 * sets its own pass flag and message, adds label and text pairs to the two report columns, and
 * folds its result into allTestsPassed. testStartStop assigns allTestsPassed while the others AND
 * into it, so it has to run first or earlier results are lost. updateFromServInfo should run
 * before the tests, which branch on servInfoValid, expectedErrorCount and brakeType, and
 * testMaxError should run before testMaxHz so that its error count sets the expected maximum rate.
 * The whole state can be copied or passed through an Android Parcel.
 */
package de.dordefen.livestream;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * State is kept in public fields whose initial values mean "not tested yet": false flags, empty
 * messages, zero rates and -1 counts.
 */
public class TestReport implements Parcelable {

    /**
     * UNKNOWN is the default and also the result for any service or packet type that isn't
     * recognised. Values travel through the Parcel as ordinals, so the writer and the reader must
     * agree on the order of the constants.
     */
    public enum BrakeType {
        ROLLERBRAKE,
        PLATEBRAKE2,
        PLATEBRAKE4,
        APPLICATION,
        UNKNOWN,
    }
    /**
     * Nothing in this class changes the phase; it is only copied and parcelled.
     */
    public TestPhase phase = TestPhase.init;

    /**
     * Set by updateFromServInfo from the ServInfo service name, or by testStartStop from the
     * packet type when ServInfo isn't valid.
     */
    public BrakeType brakeType = BrakeType.UNKNOWN;
    /**
     * True only after updateFromServInfo accepts protocol "02.00" with guideline "01.2". It turns
     * several out-of-range results from a warning that still passes into a failure.
     */
    public boolean servInfoValid = false;

    // Start- und Stopp-Test
    public boolean startStopPassed = false;
    /**
     * True only when the first start/stop packet's manufacturer, model, software version,
     * livestream version and type all match the ServInfo telegram.
     */
    public boolean xmlMatchesServInfo = false;
    public String startStopMessage = "";

    // Test der Übertragungsrate 3Hz
    public boolean test3HzPassed = false;
    /**
     * Holds the rate derived from the packet counter and device timestamps, not the rate at which
     * packets arrived here.
     */
    public double rate3Hz = 0.0;
    public String rate3HzMessage = "";

    // Test der Übertragungsrate 10Hz
    public boolean test10HzPassed = false;
    public double rate10Hz = 0.0;
    public String rate10HzMessage = "";

    // Test der Übertragungsrate Max.
    public boolean testMaxPassed = false;
    public double rateMax = 0.0;
    public String rateMaxMessage = "";

    // Test der Fehler
    public boolean errorPassed = false;
    /**
     * Magnitude of the first usable negative error value, or NaN when no packet had one or the
     * value was zero or more.
     */
    public double errorValue = 0.0;
    public String errorMessage = "";

    // Test Unicast
    public boolean unicastPassed = false;
    public String unicastMessage = "";

    // Test Broadcast
    public boolean broadcastPassed = false;
    public String broadcastMessage = "";

    // Test Übertragene Werte
    public boolean allValuesPassed = false;
    /**
     * Same text as the values row in reportColumns[1], status symbol included, or empty when no
     * packet could be checked.
     */
    public String valuesSummary = "";

    // Sonstiges
    public int expectedErrorCount = -1;
    /**
     * Rounded magnitude of the reported error value. It stays -1 until testMaxError finds a
     * negative value, and the failing paths set it back to -1.
     */
    public int errorCount = -1;

    /**
     * Holds the manufacturer, taken from the first start/stop packet or from ServInfo.
     * serviceVersion below holds the model and serviceType the software version.
     */
    public String serviceName = "";
    public String serviceVersion = "";
    public String serviceType = "";

    /**
     * updateFromServInfo copes with a null here and treats it as invalid ServInfo.
     */
    public Telegram servInfo = new Telegram();

    /**
     * Each rate and error test reads only its own list. checkTransmittedValues picks from the
     * startStop, 3/s, max and 10/s lists.
     */
    public ArrayList<TrackSample> startStopPackets = new ArrayList<>();
    public ArrayList<TrackSample> test3HzPackets = new ArrayList<>();
    public ArrayList<TrackSample> test10HzPackets = new ArrayList<>();
    public ArrayList<TrackSample> errorPackets = new ArrayList<>();
    public ArrayList<TrackSample> testMaxPackets = new ArrayList<>();

    /**
     * Only testStartStop sets this outright. Every later test ANDs into it, so one failure keeps
     * it false.
     */
    public boolean allTestsPassed = false;

    /**
     * Two parallel lists: [0] holds row labels and [1] the matching result texts. Each test adds
     * to both together so that index i in each column describes the same row.
     */
    public ArrayList<String>[] reportColumns;

    /**
     * Creates only the two empty report columns. Every other field keeps its initial value.
     */
    TestReport() {
        reportColumns = new ArrayList[2];
        reportColumns[0] = new ArrayList<String>();
        reportColumns[1] = new ArrayList<String>();
    }

    /**
     * The packet lists and report columns are new ArrayLists, so adding to the copy leaves the
     * source unchanged, but the TrackSample elements inside are shared with the source. servInfo
     * is rebuilt through Telegram's copy constructor.
     */
    public TestReport(TestReport other) {
        this.phase = other.phase;
        this.servInfo = new Telegram(other.servInfo);
        this.brakeType = other.brakeType;
        this.servInfoValid = other.servInfoValid;
        this.startStopPassed = other.startStopPassed;
        this.xmlMatchesServInfo = other.xmlMatchesServInfo;
        this.startStopMessage = other.startStopMessage;
        this.test3HzPassed = other.test3HzPassed;
        this.rate3Hz = other.rate3Hz;
        this.rate3HzMessage = other.rate3HzMessage;
        this.test10HzPassed = other.test10HzPassed;
        this.rate10Hz = other.rate10Hz;
        this.rate10HzMessage = other.rate10HzMessage;
        this.testMaxPassed = other.testMaxPassed;
        this.rateMax = other.rateMax;
        this.rateMaxMessage = other.rateMaxMessage;
        this.errorPassed = other.errorPassed;
        this.errorValue = other.errorValue;
        this.errorMessage = other.errorMessage;
        this.unicastPassed = other.unicastPassed;
        this.unicastMessage = other.unicastMessage;
        this.broadcastPassed = other.broadcastPassed;
        this.broadcastMessage = other.broadcastMessage;
        this.allValuesPassed = other.allValuesPassed;
        this.valuesSummary = other.valuesSummary;
        this.expectedErrorCount = other.expectedErrorCount;
        this.errorCount = other.errorCount;
        this.serviceName = other.serviceName;
        this.serviceVersion = other.serviceVersion;
        this.serviceType = other.serviceType;
        this.startStopPackets = new ArrayList<TrackSample>(other.startStopPackets);
        this.test3HzPackets = new ArrayList<TrackSample>(other.test3HzPackets);
        this.test10HzPackets = new ArrayList<TrackSample>(other.test10HzPackets);
        this.errorPackets = new ArrayList<TrackSample>(other.errorPackets);
        this.testMaxPackets = new ArrayList<TrackSample>(other.testMaxPackets);
        this.allTestsPassed = other.allTestsPassed;
        // The column array takes the source's length rather than a fixed 2.
        this.reportColumns = new ArrayList[other.reportColumns.length];
        for(int i = 0; i < other.reportColumns.length; i++)
            this.reportColumns[i] = new ArrayList<String>(other.reportColumns[i]);
    }


    /**
     * Passes when startPacketCount is zero and at least one start/stop packet was captured. A
     * positive startPacketCount is reported as a failed STOPP command. The first captured packet
     * supplies the service strings, and without valid ServInfo it also supplies the brake type.
     */
    public boolean testStartStop(int startPacketCount) {
        if(startPacketCount == 0 && startStopPackets.size() > 0) {
            // Only the first packet is examined. Later packets matter only for the plate-brake
            // axle check below.
            TrackSample pkg = startStopPackets.get(0);
            // A null field leaves the earlier value in place, for example the one copied from
            // ServInfo by updateFromServInfo.
            if(pkg.manufacturer != null) serviceName = pkg.manufacturer;
            if(pkg.model != null) serviceVersion = pkg.model;
            if(pkg.version != null) serviceType = pkg.version;
            if(servInfoValid) {
                // This branch only runs when servInfoValid is set, and updateFromServInfo sets
                // that only for guidelineVersion "01.2". So pkg.livestreamVersion must parse to 1.2,
                // and "1.2" or "1.20" both match. A null or non-numeric version throws here
                // instead of taking the else branch.
                if(pkg.manufacturer != null && pkg.model != null && pkg.version != null && pkg.type != null &&
                        Double.parseDouble(pkg.livestreamVersion) == Double.parseDouble(servInfo.guidelineVersion) &&
                        pkg.manufacturer.trim().compareTo(servInfo.manufacturer.trim()) == 0 &&
                        pkg.model.trim().compareTo(servInfo.model.trim()) == 0 &&
                        pkg.version.trim().compareTo(servInfo.softwareVersion.trim()) == 0 &&
                        ((pkg.type.compareTo("BRAKE") == 0 && brakeType == BrakeType.ROLLERBRAKE) ||
                         (pkg.type.compareTo("BRAKE_PLATE") == 0 && brakeType == BrakeType.PLATEBRAKE2) ||
                         (pkg.type.compareTo("BRAKE_PLATE") == 0 && brakeType == BrakeType.PLATEBRAKE4) )) {
                    // The full match is the only path that sets xmlMatchesServInfo and adds a
                    // single row.
                    xmlMatchesServInfo = true;
                    startStopPassed = true;
                    startStopMessage = "START & STOPP Kommandos funktionieren";
                    reportColumns[0].add("Start- und Stopp");
                    reportColumns[1].add("✅ START & STOPP Kommandos funktionieren");
                } else {
                    xmlMatchesServInfo = false;
                    startStopPassed = true;
                    startStopMessage = "START & STOPP Kommandos funktionieren. XML Daten passen nicht zu ServInfo Feld";
                    reportColumns[0].add("Start- und Stopp");
                    reportColumns[1].add("❗ XML Daten passen nicht zu ServInfo Feld");
                    reportColumns[0].add("Start- und Stopp");
                    reportColumns[1].add("✅ START & STOPP Kommandos funktionieren");
                }
            } else {
                // Without valid ServInfo the brake type comes from the packet type.
                // "BRAKE_PLATE" gives PLATEBRAKE2, or PLATEBRAKE4 as soon as any start/stop packet
                // has axle > 0.
                if(pkg.type != null) {
                    if (pkg.type.compareTo("BRAKE") == 0) brakeType = BrakeType.ROLLERBRAKE;
                    else if (pkg.type.compareTo("BRAKE_PLATE") == 0) {
                        brakeType = BrakeType.PLATEBRAKE2;
                        // Any single packet with axle above zero is enough. A null entry in the
                        // list is skipped rather than dereferenced.
                        for(TrackSample p : startStopPackets)
                            if(p != null && p.axle > 0)
                                brakeType = BrakeType.PLATEBRAKE4;
                    }
                    else brakeType = BrakeType.UNKNOWN;
                } else brakeType = BrakeType.UNKNOWN;
                xmlMatchesServInfo = false;
                reportColumns[0].add("Start- und Stopp");
                // A null livestreamVersion is formatted as the text "null".
                reportColumns[1].add(String.format("❗ XML-Versionsprüfung hat alte Version %s gefunden", pkg.livestreamVersion));
                // Only an unrecognised type fails the test here. The old-version row above is
                // added in every case.
                if(brakeType == BrakeType.UNKNOWN) {
                    startStopPassed = false;
                    startStopMessage = "START & STOPP Kommandos funktionieren. Dienstangabe \"" + pkg.type + "\" ist falsch";
                    reportColumns[0].add("Start- und Stopp");
                    reportColumns[1].add(String.format("❌ Dienstangabe\"%s\" ist falsch", pkg.type));
                    reportColumns[0].add("Start- und Stopp");
                    reportColumns[1].add("✅ START & STOPP Kommandos funktionieren");
                } else {
                    startStopPassed = true;
                    startStopMessage = "START & STOPP Kommandos funktionieren.";
                    reportColumns[0].add("Start- und Stopp");
                    reportColumns[1].add("✅ START & STOPP Kommandos funktionieren");
                }
            }
        } else {
            // Reached with no packets, with a positive startPacketCount, or with both. For
            // example, an empty list and a count of 3 add both the START and the STOPP failure
            // rows.
            startStopPassed = false;
            startStopMessage = "";
            // With packets present and a positive count, only the STOPP row is added.
            if(startStopPackets.size() <= 0) {
                startStopMessage += "START Kommando fehlgeschlagen. ";
                reportColumns[0].add("Start- und Stopp");
                reportColumns[1].add("❌ START Kommando fehlgeschlagen");
            }
            if(startPacketCount > 0) {
                startStopMessage += "STOPP Kommando fehlgeschlagen. ";
                reportColumns[0].add("Start- und Stopp");
                reportColumns[1].add("❌ STOPP Kommando fehlgeschlagen");
            }
        }
        // the start/stop result sets the overall result instead of combining with it
        allTestsPassed = startStopPassed;
        return startStopPassed;
    }

    /**
     * Passes when the sending rate lies between 2.4 and 3.6 per second. Outside that band the
     * result fails only with valid ServInfo. Without it the test still passes and adds a warning
     * row.
     */
    public boolean test3Hz(int testDuration) {
        if(test3HzPackets.size() > 0) {
            // This is the rate based on local receive times (createdAt). It goes only to the log
            // below and has no effect on the result.
            double incomingRate = test3HzPackets.size() / ((test3HzPackets.get(test3HzPackets.size() - 1).createdAt.getTime() - test3HzPackets.get(0).createdAt.getTime()) / 1000.0);
            // The rate is the counter span divided by the device-time span, where the counter is
            // the packet no. For example, a counter going from 100 to 129 over 10 s gives (129 +
            // 1 - 100) / 10 = 3.0 per second. With a single packet the time span is 0, so the
            // result is infinite or NaN and lies outside the band.
            double sendingRate = (test3HzPackets.get(test3HzPackets.size() - 1).packetNo + 1 - test3HzPackets.get(0).packetNo) / ((test3HzPackets.get(test3HzPackets.size() - 1).date.getTime() - test3HzPackets.get(0).date.getTime()) / 1000.0);
            Log.i("AsaTestData", "incomingRate: " + incomingRate + "; sendingRate: " + sendingRate);
            // The band is 80 % to 120 % of 3, i.e. 2.4 to 3.6. A NaN rate fails both comparisons
            // and falls into the else branch.
            if (sendingRate >= 3.0 * 0.8 && sendingRate <= 3.0 * 1.2) {
                test3HzPassed = true;
                rate3HzMessage = "Test der Übertragungsrate bestanden. ";
                reportColumns[0].add("Übertragungsrate 3/s");
                // The row ends in ", " because the measured rate and band are appended to it
                // further down.
                reportColumns[1].add("✅ Test der Übertragungsrate bestanden, ");
            } else {
                if (servInfoValid) {
                    test3HzPassed = false;
                    rate3HzMessage = "Test der Übertragungsrate nicht bestanden. ";
                    reportColumns[0].add("Übertragungsrate 3/s");
                    reportColumns[1].add("❌ Test der Übertragungsrate nicht bestanden, ");
                } else {
                    test3HzPassed = true;
                    rate3HzMessage = "Übertragungsrate weicht ab. ";
                    reportColumns[0].add("Übertragungsrate 3/s");
                    reportColumns[1].add("❗ Übertragungsrate weicht ab, ");
                }
            }
            // Both branches above add exactly one row, so the last entry of reportColumns[1] is
            // the row for this test and gets the rate text. For example, a rate of 3.0 produces
            // "aktuell 3.0, erwartet 2.4 - 3.6".
            rate3Hz = sendingRate;
            rate3HzMessage += String.format("aktuell %.1f, erwartet %.1f - %.1f", rate3Hz, 3.0 * 0.8, 3.0*1.2);
            reportColumns[1].set(reportColumns[1].size() - 1, reportColumns[1].get(reportColumns[1].size() - 1) + String.format("aktuell %.1f, erwartet %.1f - %.1f", rate3Hz, 3.0 * 0.8, 3.0*1.2));
        } else {
            // An empty list fails whatever servInfoValid says, and rate3Hz keeps its previous
            // value.
            test3HzPassed = false;
            rate3HzMessage = "Keine Daten empfangen!";
            reportColumns[0].add("Übertragungsrate 3/s");
            reportColumns[1].add("❌ Keine Daten empfangen");
        }
        allTestsPassed &= test3HzPassed;
        return test3HzPassed;
    }

    /**
     * Computes the rate like test3Hz, with a band of 8 to 12 per second. An out-of-band rate fails
     * whether or not ServInfo is valid.
     */
    public boolean test10Hz(int testDuration) {
        if(test10HzPackets.size() > 0) {
            double incomingRate = test10HzPackets.size() / ((test10HzPackets.get(test10HzPackets.size() - 1).createdAt.getTime() - test10HzPackets.get(0).createdAt.getTime()) / 1000.0);
            double sendingRate = (test10HzPackets.get(test10HzPackets.size() - 1).packetNo + 1 - test10HzPackets.get(0).packetNo) / ((test10HzPackets.get(test10HzPackets.size() - 1).date.getTime() - test10HzPackets.get(0).date.getTime()) / 1000.0);
            Log.i("AsaTestData", "incomingRate: " + incomingRate + "; sendingRate: " + sendingRate);
            if (sendingRate >= 10.0 * 0.8 && sendingRate <= 10.0 * 1.2) {
                test10HzPassed = true;
                rate10HzMessage = "Test der Übertragungsrate bestanden. ";
                reportColumns[0].add("Übertragungsrate 10/s");
                reportColumns[1].add("✅ Test der Übertragungsrate bestanden, ");
            } else {
                test10HzPassed = false;
                rate10HzMessage = "Test der Übertragungsrate nicht bestanden. ";
                reportColumns[0].add("Übertragungsrate 10/s");
                reportColumns[1].add("❌ Test der Übertragungsrate nicht bestanden, ");
            }
            rate10Hz = sendingRate;
            rate10HzMessage += String.format("aktuell %.1f, erwartet %.1f - %.1f", rate10Hz, 10.0 * 0.8, 10.0*1.2);
            reportColumns[1].set(reportColumns[1].size() - 1, reportColumns[1].get(reportColumns[1].size() - 1) + String.format("aktuell %.1f, erwartet %.1f - %.1f", rate10Hz, 10.0 * 0.8, 10.0*1.2));
        } else {
            test10HzPassed = false;
            rate10HzMessage = "Keine Daten empfangen!";
            reportColumns[0].add("Übertragungsrate 10/s");
            reportColumns[1].add("❌ Keine Daten empfangen");
        }
        allTestsPassed &= test10HzPassed;
        return test10HzPassed;
    }

    /**
     * Checks the maximum send rate against a band of 80 % to 120 % of an expected rate. The
     * expected rate is the error count found by testMaxError if that test passed, otherwise the
     * ServInfo maximum, otherwise 3. Outside the band, valid ServInfo makes it fail; without it,
     * it passes with a warning.
     */
    public boolean testMaxHz(int testTime) {
        if(testMaxPackets.size() > 0) {
            double incomingRate = testMaxPackets.size() / ((testMaxPackets.get(testMaxPackets.size() - 1).createdAt.getTime() - testMaxPackets.get(0).createdAt.getTime()) / 1000.0);
            // Unlike the 3/s and 10/s tests the counter span has no +1. For example, counters 100
            // to 349 over 10 s give 249 / 10 = 24.9.
            double sendingRate = (testMaxPackets.get(testMaxPackets.size() - 1).packetNo - testMaxPackets.get(0).packetNo) / ((testMaxPackets.get(testMaxPackets.size() - 1).date.getTime() - testMaxPackets.get(0).date.getTime()) / 1000.0);
            Log.i("AsaTestData", "incomingRate: " + incomingRate + "; sendingRate: " + sendingRate);
            // For example, errorPassed with errorCount 25 expects 25, so the band is 20.0 to 30.0.
            // With errorPassed false and no valid ServInfo, it expects 3, so the band is 2.4 to
            // 3.6.
            double expectedRate = errorPassed ? errorCount : servInfoValid ? expectedErrorCount : 3;
            double minRate = 0.8 * expectedRate;
            double maxRate = 1.2 * expectedRate;
            if (sendingRate >= minRate && sendingRate <= maxRate) {
                testMaxPassed = true;
                rateMaxMessage = "Test der Übertragungsrate bestanden. ";
                reportColumns[0].add("Übertragungsrate Max.");
                reportColumns[1].add("✅ Test der Übertragungsrate bestanden, ");
            } else {
                if (servInfoValid) {
                    testMaxPassed = false;
                    rateMaxMessage = "Test der Übertragungsrate nicht bestanden. ";
                    reportColumns[0].add("Übertragungsrate Max.");
                    reportColumns[1].add("❌ Test der Übertragungsrate nicht bestanden, ");
                } else {
                    testMaxPassed = true;
                    rateMaxMessage = "Übertragungsrate weicht ab. ";
                    reportColumns[0].add("Übertragungsrate Max.");
                    reportColumns[1].add("❗ Übertragungsrate weicht ab, ");
                }
            }
            // The rate and the band used are appended to the row just added, the same way the 3/s
            // test does it.
            rateMax = sendingRate;
            rateMaxMessage += String.format("aktuell %.1f, erwartet %.1f - %.1f", rateMax, minRate, maxRate);
            reportColumns[1].set(reportColumns[1].size() - 1, reportColumns[1].get(reportColumns[1].size() - 1) + String.format("aktuell %.1f, erwartet %.1f - %.1f", rateMax, minRate, maxRate));
        } else {
            testMaxPassed = false;
            rateMaxMessage = "Keine Daten empfangen!";
            reportColumns[0].add("Übertragungsrate Max.");
            reportColumns[1].add("❌ Keine Daten empfangen");
        }
        allTestsPassed &= testMaxPassed;
        return testMaxPassed;
    }

    /**
     * Passes only when the selected receiver got more than zero packets and the other receiver got
     * exactly zero. Any other combination fails and adds one row for each receiver. A negative
     * receivedDevice2 also fails, because it is not zero.
     */
    public boolean testUnicast(int receivedDevice1, int receivedDevice2) {
        if(receivedDevice2 != 0 || receivedDevice1 <= 0) {
            unicastPassed = false;
            if(receivedDevice1 <= 0) {
                unicastMessage = "Keine Daten am ausgewählten Empfänger erhalten. ";
                reportColumns[0].add("An einen");
                reportColumns[1].add("❌ Keine Daten am ausgewählten Empfänger erhalten");
            } else {
                reportColumns[0].add("An einen");
                reportColumns[1].add("✅ Daten am ausgewählten Empfänger erhalten");
            }
            // Only a positive count at the unselected receiver counts as unwanted data for this
            // row.
            if (receivedDevice2 > 0) {
                unicastMessage += "Daten am nicht ausgewählten Empfänger erhalten. ";
                reportColumns[0].add("An einen");
                reportColumns[1].add("❌ Daten am nicht ausgewählten Empfänger erhalten");
            } else {
                unicastMessage += "Keine Daten am nicht ausgewählten Empfänger erhalten. ";
                reportColumns[0].add("An einen");
                reportColumns[1].add("✅ Keine Daten am nicht ausgewählten Empfänger erhalten");
            }
        } else {
            // On success a single row is added, while the failing path adds two.
            unicastPassed = true;
            unicastMessage = "Daten nur am ausgewählten Empfänger erhalten";
            reportColumns[0].add("An einen");
            reportColumns[1].add("✅ Daten am ausgewählten Empfänger erhalten");
        }
        allTestsPassed &= unicastPassed;
        return unicastPassed;
    }

    /**
     * Passes only when both receivers report more than zero packets. Every path adds exactly two
     * rows, one per receiver.
     */
    public boolean testBroadcast(int receivedDevice1, int receivedDevice2) {
        if(receivedDevice1 > 0 && receivedDevice2 > 0) {
            broadcastPassed = true;
            broadcastMessage = "Daten an allen Empfängern erhalten";
            reportColumns[0].add("An alle");
            reportColumns[1].add("✅ Daten am ersten Empfänger erhalten");
            reportColumns[0].add("An alle");
            reportColumns[1].add("✅ Daten am zweiten Empfänger erhalten");
        } else {
            broadcastPassed = false;
            // Zero or negative counts both count as no data.
            if(receivedDevice1 <= 0) {
                broadcastMessage = "Keine Daten am ersten Empfänger erhalten. ";
                reportColumns[0].add("An alle");
                reportColumns[1].add("❌ Keine Daten am ersten Empfänger erhalten");
            } else {
                broadcastMessage = "Daten am ersten Empfänger erhalten. ";
                reportColumns[0].add("An alle");
                reportColumns[1].add("✅ Daten am ersten Empfänger erhalten");
            }
            if(receivedDevice2 <= 0) {
                broadcastMessage += "Keine Daten am zeiten Empfänger erhalten. ";
                reportColumns[0].add("An alle");
                reportColumns[1].add("❌ Keine Daten am zweiten Empfänger erhalten");
            } else {
                broadcastMessage += "Daten am zweiten Empfänger erhalten. ";
                reportColumns[0].add("An alle");
                reportColumns[1].add("✅ Daten am zweiten Empfänger erhalten");
            }
        }
        allTestsPassed &= broadcastPassed;
        return broadcastPassed;
    }

    /**
     * Uses the first packet that has a non-empty error text and an error value that is neither NaN
     * nor negative infinity.
     */
    public boolean testMaxError(int testTime) {
        // With no error packets at all, the test fails but leaves errorValue and errorCount
        // unchanged, unlike the other failing paths below.
        if(errorPackets.size() > 0) {
            TrackSample p = null;
            // The loop stops at the first packet that qualifies. Later packets aren't checked,
            // even if they carry a different value.
            for(TrackSample s : errorPackets)
                if(s.errorText != null && !s.errorText.isEmpty() && !Double.isNaN(s.errorValue) && s.errorValue != Double.NEGATIVE_INFINITY) {
                    p = s;
                    break;
                }
            // A null p means every packet lacked an error text or had a NaN or negative-infinite
            // value.
            if(p != null) {
                // A negative error value carries the error count as its magnitude. For example,
                // -24.6 gives an errorValue of 24.6 and an errorCount of 25. A value of zero or more
                // fails and resets the count to -1.
                if(p.errorValue < 0) {
                    errorValue = -p.errorValue;
                    // Math.round rounds halves up, so 24.5 gives 25 and 24.4 gives 24.
                    errorCount = (int) Math.round(errorValue);
                    // Only with valid ServInfo must the count equal expectedErrorCount. Without
                    // it, any negative error value passes.
                    if(servInfoValid) {
                        if(errorCount == expectedErrorCount) {
                            errorPassed = true;
                            errorMessage = String.format("Test max. Übertragungsrate bestanden, Fehler: %s", p.errorText);
                            reportColumns[0].add("Fehler Übertragungsrate");
                            reportColumns[1].add(String.format("✅ Test max. Übertragungsrate bestanden, Fehler: %s", p.errorText));
                        } else {
                            errorPassed = false;
                            errorMessage = String.format("Test max. Übertragungsrate nicht bestanden, Fehler: %s", p.errorText);
                            reportColumns[0].add("Fehler Übertragungsrate");
                            reportColumns[1].add(String.format("❌ Test max. Übertragungsrate nicht bestanden, Fehler: %s", p.errorText));
                        }
                    } else {
                        errorPassed = true;
                        errorMessage = String.format("Test max. Übertragungsrate bestanden, Fehler: %s", p.errorText);
                        reportColumns[0].add("Fehler Übertragungsrate");
                        reportColumns[1].add(String.format("✅ Test max. Übertragungsrate bestanden, Fehler: %s", p.errorText));
                    }
                } else {
                    // A value of zero or more fails even without ServInfo, and the counters are
                    // reset so that testMaxHz falls back to its other expected rates.
                    errorPassed = false;
                    errorValue = Double.NaN;
                    errorCount = -1;
                    errorMessage = String.format("Test max. Übertragungsrate nicht bestanden, Fehler: %s", p.errorText);
                    reportColumns[0].add("Fehler Übertragungsrate");
                    reportColumns[1].add(String.format("❌ Test max. Übertragungsrate nicht bestanden, Fehler: %s", p.errorText));
                }
            } else {
                errorPassed = false;
                errorValue = Double.NaN;
                errorCount = -1;
                errorMessage = "Test max. Übertragungsrate nicht bestanden, Kein Paket mit Fehlerwert erhalten";
                reportColumns[0].add("Fehler Übertragungsrate");
                reportColumns[1].add("❌ Test max. Übertragungsrate nicht bestanden, Kein Paket mit Fehlerwert erhalten");
            }
        } else {
            errorPassed = false;
            errorMessage = "Test max. Übertragungsrate nicht bestanden, Keine Pakete erhalten";
            reportColumns[0].add("Fehler Übertragungsrate");
            reportColumns[1].add("❌ Test max. Übertragungsrate nicht bestanden, " + " Keine Pakete erhalten");
        }
        allTestsPassed &= errorPassed;
        return errorPassed;
    }

    /**
     * Accepts the ServInfo telegram only when it exists, reports valid fields, and has exactly
     * protocol "02.00" and guideline "01.2". Acceptance sets the expected error count, the brake
     * type and the three service strings, and marks ServInfo valid. Every other case sets
     * servInfoValid false, expectedErrorCount -1 and brakeType UNKNOWN, and leaves the service
     * strings as they were.
     */
    public void updateFromServInfo() {
        if(servInfo != null) {
            if(servInfo.hasValidFields) {
                if(servInfo.protocolVersion.compareTo("02.00") == 0 && servInfo.guidelineVersion.compareTo("01.2") == 0) {
                    // The max rate is parsed before any field is assigned. If it isn't an integer,
                    // parseInt throws and the report is left unchanged.
                    int errorCntTemp = Integer.parseInt(servInfo.maxRate);
                    BrakeType brakeTypeTmp;
                    // Matching ignores case. A service name that isn't recognised still yields
                    // valid ServInfo, but with brake type UNKNOWN, which then cannot match any
                    // packet type in testStartStop.
                    if (servInfo.service.compareToIgnoreCase("ROLLERBRAKE") == 0)
                        brakeTypeTmp = BrakeType.ROLLERBRAKE;
                    else if (servInfo.service.compareToIgnoreCase("PLATEBRAKE2") == 0)
                        brakeTypeTmp = BrakeType.PLATEBRAKE2;
                    else if (servInfo.service.compareToIgnoreCase("PLATEBRAKE4") == 0)
                        brakeTypeTmp = BrakeType.PLATEBRAKE4;
                    else brakeTypeTmp = BrakeType.UNKNOWN;
                    // Fields are assigned only after parsing and mapping succeed, so a report
                    // never holds half of an accepted ServInfo.
                    expectedErrorCount = errorCntTemp;
                    brakeType = brakeTypeTmp;
                    // manufacturer goes into serviceName, model into serviceVersion and
                    // softwareVersion into serviceType, all trimmed of surrounding whitespace.
                    serviceName = servInfo.manufacturer.trim();
                    serviceVersion = servInfo.model.trim();
                    serviceType = servInfo.softwareVersion.trim();
                    servInfoValid = true;
                } else {
                    servInfoValid = false;
                    expectedErrorCount = -1;
                    brakeType = BrakeType.UNKNOWN;
                }
            } else {
                servInfoValid = false;
                expectedErrorCount = -1;
                brakeType = BrakeType.UNKNOWN;
            }
        } else {
            servInfoValid = false;
            expectedErrorCount = -1;
            brakeType = BrakeType.UNKNOWN;
        }
    }

    /**
     * Takes the fifth packet (index 4) of the first list holding more than four packets, in the
     * order start/stop, 3/s, max, 10/s. Brake force, speed and slip are required, and optional
     * values are only listed. With valid ServInfo, acceptance needs all required values. Without
     * it, any packet found is accepted, though missing required values change the symbol to a
     * warning.
     */
    public boolean checkTransmittedValues() {
        boolean valuesPass = true;
        boolean valuesAccepted = false;
        ArrayList<TrackSample> l = null;
        // For example, 3 start/stop packets and 30 packets in the 3/s list select the 3/s list and
        // its fifth packet.
        if(startStopPackets.size() > 4) l = startStopPackets;
        else if(test3HzPackets.size() > 4) l = test3HzPackets;
        else if(testMaxPackets.size() > 4) l = testMaxPackets;
        else if(test10HzPackets.size() > 4) l = test10HzPackets;
        else valuesPass = false;
        TrackSample p = null;
        if(l != null) p = l.get(4);
        else valuesPass = false;
        // The label row is always added, and exactly one text row follows in either branch, which
        // keeps the two columns aligned.
        reportColumns[0].add("Übertragene Werte");
        StringBuilder valuesMessage = new StringBuilder();
        if(p != null) {
            // NaN or infinity on either side makes a required value count as missing. A missing
            // value is left out of the listed names, so the message lists only values that
            // arrived.
            if(Double.isNaN(p.left.brakeForce) || Double.isInfinite(p.left.brakeForce) ||
                    Double.isNaN(p.right.brakeForce) || Double.isInfinite(p.right.brakeForce)) valuesPass = false;
            else valuesMessage.append("brakeforce, ");
            if(brakeType == BrakeType.PLATEBRAKE2 || brakeType == BrakeType.PLATEBRAKE4) {
                // plate brakes need the speed from only one of the two sides
                if ((Double.isNaN(p.left.speed) || Double.isInfinite(p.left.speed)) &&
                        (Double.isNaN(p.right.speed) || Double.isInfinite(p.right.speed)))
                    valuesPass = false;
                else valuesMessage.append("speed, ");
            } else {
                // For brakes other than plate brakes, both the left and the right speed must be
                // finite.
                if(Double.isNaN(p.left.speed) || Double.isInfinite(p.left.speed) ||
                        Double.isNaN(p.right.speed) || Double.isInfinite(p.right.speed))
                    valuesPass = false;
                else valuesMessage.append("speed, ");
            }
            if(Double.isNaN(p.left.slip) || Double.isInfinite(p.left.slip) ||
                    Double.isNaN(p.right.slip) || Double.isInfinite(p.right.slip)) valuesPass = false;
            else valuesMessage.append("slip, ");
            // the following values are optional and only listed when present
            if(!Double.isNaN(p.left.wheelWeight) && !Double.isInfinite(p.left.wheelWeight) &&
                    !Double.isNaN(p.right.wheelWeight) && !Double.isInfinite(p.right.wheelWeight))
                valuesMessage.append("wheel_weight, ");
            // Axle weight and the following values are single fields on the packet, not per side,
            // so each is checked once.
            if(!Double.isNaN(p.axleWeight) && !Double.isInfinite(p.axleWeight)) valuesMessage.append("axle_weight, ");
            if(!Double.isNaN(p.pedalForce) && !Double.isInfinite(p.pedalForce)) valuesMessage.append("pedalforce, ");
            if(!Double.isNaN(p.pressurePm) && !Double.isInfinite(p.pressurePm)) valuesMessage.append("pressure_pm, ");
            if(!Double.isNaN(p.pressurePz) && !Double.isInfinite(p.pressurePz)) valuesMessage.append("pressure_pz, ");
            if(!Double.isNaN(p.pressurePz2) && !Double.isInfinite(p.pressurePz2)) valuesMessage.append("pressure_pz2, ");
            if(!Double.isNaN(p.pressurePz3) && !Double.isInfinite(p.pressurePz3)) valuesMessage.append("pressure_pz3, ");
            if(!Double.isNaN(p.pressurePz4) && !Double.isInfinite(p.pressurePz4)) valuesMessage.append("pressure_pz4, ");
            if(!Double.isNaN(p.pressurePz5) && !Double.isInfinite(p.pressurePz5)) valuesMessage.append("pressure_pz5, ");
            if(!Double.isNaN(p.pressurePz6) && !Double.isInfinite(p.pressurePz6)) valuesMessage.append("pressure_pz6, ");
            if(!Double.isNaN(p.pressurePz7) && !Double.isInfinite(p.pressurePz7)) valuesMessage.append("pressure_pz7, ");
            if(!Double.isNaN(p.pressurePz8) && !Double.isInfinite(p.pressurePz8)) valuesMessage.append("pressure_pz8, ");
            if(!Double.isNaN(p.pressurePz9) && !Double.isInfinite(p.pressurePz9)) valuesMessage.append("pressure_pz9, ");
            // Strips the trailing ", ". For example, "brakeforce, speed, " becomes "brakeforce,
            // speed". An empty builder is left as is.
            if(valuesMessage.length() > 3) valuesMessage.setLength(valuesMessage.length() - 2);
            if(servInfoValid) {
                if(!valuesPass) valuesMessage.insert(0, "❌ ");
                else {
                    valuesMessage.insert(0, "✅ ");
                    valuesAccepted = true;
                }
            } else {
                // Without valid ServInfo missing values only change the symbol, and the packet is
                // still accepted.
                if(!valuesPass) valuesMessage.insert(0, "❗ ");
                else valuesMessage.insert(0, "✅ ");
                valuesAccepted = true;
            }
            reportColumns[1].add(valuesMessage.toString());
        } else {
            reportColumns[1].add("❌ Keine Werte erhalten");
        }

        // With no packet found, valuesSummary becomes empty and the result is false.
        allValuesPassed = valuesAccepted;
        valuesSummary = valuesMessage.toString();
        allTestsPassed &= valuesAccepted;
        return valuesAccepted;
    }

    /**
     * Returns 0 because no special object kinds such as file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order here must match the read order in TestReport(Parcel) exactly. Enums are
        // written as ordinals and booleans as 1 or 0 ints.
        parcel.writeInt(phase.ordinal());
        // servInfo is written as a nested Parcelable, and the reader restores it with Telegram's
        // class loader.
        parcel.writeParcelable(servInfo, 0);
        parcel.writeInt(brakeType.ordinal());
        parcel.writeInt(servInfoValid ? 1 : 0);
        parcel.writeInt(startStopPassed ? 1 : 0);
        parcel.writeInt(xmlMatchesServInfo ? 1 : 0);
        parcel.writeString(startStopMessage);
        parcel.writeInt(test3HzPassed ? 1 : 0);
        parcel.writeDouble(rate3Hz);
        parcel.writeString(rate3HzMessage);
        parcel.writeInt(test10HzPassed ? 1 : 0);
        parcel.writeDouble(rate10Hz);
        parcel.writeString(rate10HzMessage);
        parcel.writeInt(testMaxPassed ? 1 : 0);
        parcel.writeDouble(rateMax);
        parcel.writeString(rateMaxMessage);
        parcel.writeInt(errorPassed ? 1 : 0);
        parcel.writeDouble(errorValue);
        parcel.writeString(errorMessage);
        parcel.writeInt(unicastPassed ? 1 : 0);
        parcel.writeString(unicastMessage);
        parcel.writeInt(broadcastPassed ? 1 : 0);
        parcel.writeString(broadcastMessage);
        parcel.writeInt(allValuesPassed ? 1 : 0);
        parcel.writeString(valuesSummary);
        parcel.writeInt(expectedErrorCount);
        parcel.writeInt(errorCount);
        parcel.writeString(serviceName);
        parcel.writeString(serviceVersion);
        parcel.writeString(serviceType);
        // Each packet list is written with TrackSample's own parcel format and rebuilt through
        // TrackSample.CREATOR.
        parcel.writeTypedList(startStopPackets);
        parcel.writeTypedList(test3HzPackets);
        parcel.writeTypedList(test10HzPackets);
        parcel.writeTypedList(errorPackets);
        parcel.writeTypedList(testMaxPackets);
        parcel.writeInt(allTestsPassed ? 1 : 0);
        // Only the first two report columns are written, matching the two the reader creates.
        parcel.writeStringList(reportColumns[0]);
        parcel.writeStringList(reportColumns[1]);
    }

    /**
     * Stored in the Parcel by ordinal, so adding or reordering constants changes how stored values
     * are read back.
     */
    public enum TestPhase {
        init,
        testStartStop,
        test3Hz,
        test10Hz,
        testOverMaxHz,
        testMaxHz,
        testUnicast,
        testBroadcast,
        pretestDone,
    }

    /**
     * Reads fields in the exact order writeToParcel wrote them. An ordinal outside the enum range
     * throws ArrayIndexOutOfBoundsException.
     */
    public TestReport(Parcel in) {
        phase = TestPhase.values()[in.readInt()];
        servInfo = in.readParcelable(Telegram.class.getClassLoader());
        brakeType = BrakeType.values()[in.readInt()];
        servInfoValid = in.readInt() != 0;
        startStopPassed = in.readInt() != 0;
        xmlMatchesServInfo = in.readInt() != 0;
        startStopMessage = in.readString();
        test3HzPassed = in.readInt() != 0;
        rate3Hz = in.readDouble();
        rate3HzMessage = in.readString();
        test10HzPassed = in.readInt() != 0;
        rate10Hz = in.readDouble();
        rate10HzMessage = in.readString();
        testMaxPassed = in.readInt() != 0;
        rateMax = in.readDouble();
        rateMaxMessage = in.readString();
        errorPassed = in.readInt() != 0;
        errorValue = in.readDouble();
        errorMessage = in.readString();
        unicastPassed = in.readInt() != 0;
        unicastMessage = in.readString();
        broadcastPassed = in.readInt() != 0;
        broadcastMessage = in.readString();
        allValuesPassed = in.readInt() != 0;
        valuesSummary = in.readString();
        expectedErrorCount = in.readInt();
        errorCount = in.readInt();
        serviceName = in.readString();
        serviceVersion = in.readString();
        serviceType = in.readString();
        startStopPackets = in.createTypedArrayList(TrackSample.CREATOR);
        test3HzPackets = in.createTypedArrayList(TrackSample.CREATOR);
        test10HzPackets = in.createTypedArrayList(TrackSample.CREATOR);
        errorPackets = in.createTypedArrayList(TrackSample.CREATOR);
        testMaxPackets = in.createTypedArrayList(TrackSample.CREATOR);
        allTestsPassed = in.readInt() != 0;
        // Rebuilds the column array with exactly two lists, as the plain constructor does.
        reportColumns = new ArrayList[2];
        reportColumns[0] = in.createStringArrayList();
        reportColumns[1] = in.createStringArrayList();
    }

    /**
     * Android uses this static CREATOR to rebuild reports from a Parcel. createFromParcel
     * delegates to the Parcel constructor.
     */
    public static final Creator<TestReport> CREATOR = new Creator<TestReport>() {
        @Override
        public TestReport createFromParcel(Parcel in) {
            return new TestReport(in);
        }

        @Override
        public TestReport[] newArray(int size) {
            return new TestReport[size];
        }
    };
}
