/*
 * Relays messages between up to four client screens and a Controller worker thread, running as
 * both a bound and a started foreground service. Screens bind, then register their reply
 * Messengers with IncomingHandler. Their commands become StreamStateMachine events, which are
 * posted to the controller's handler with the event ordinal as the message id. The controller
 * sends results back to NetHandler on the main thread. NetHandler stores them in the shared static
 * bundle and forwards them to whichever screens are registered. Events sent before the first
 * onStartCommand creates a controller are logged and dropped.
 */
package de.dordefen.livestream;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LivestreamService extends Service {

    /**
     * Set in onCreate and cleared in onDestroy.
     */
    private static boolean serviceStarted = false;

    /**
     * Reply targets of the client screens. They are static, so one set is shared by every service
     * instance. A slot is replaced by a new registration and cleared by its unregister command or
     * by a failed send.
     */
    static Messenger mainViewMessenger = null; // Messenger for the main view
    static Messenger dlocViewMessenger = null;
    static Messenger protocolCheckMessenger = null;
    static Messenger plausibilityMessenger = null;
    /**
     * Built during construction on the main thread, so client commands are handled one at a time
     * there. Its Messenger's binder is what onBind returns.
     */
    final IncomingHandler incomingHandler = new IncomingHandler(this);
    final Messenger messenger = new Messenger(incomingHandler);
    /**
     * Holds the data of the most recent NetHandler message. Each message replaces it outright
     * rather than merging into it.
     */
    private static Bundle bundle = new Bundle();
    /**
     * Built in onCreate and used in onStartCommand as the notification's content intent, which
     * opens DlocSelection.
     */
    public static Intent dlocSelectionIntent;
    /**
     * Null until the first onStartCommand. Each later start command replaces it with a new
     * Controller.
     */
    private Controller controllerThread = null;
    private Service serviceInstance = null;
    /**
     * Passed to every Controller so that its results are posted back to the main thread.
     */
    final NetHandler netHandler = new NetHandler(this);

    /**
     * Holds the service only weakly, so the binder-held handler does not keep a destroyed service
     * reachable.
     */
    final static class IncomingHandler extends Handler {

        private final WeakReference serviceRef;

        IncomingHandler(LivestreamService service) {
            serviceRef = new WeakReference(service);
        }

        @Override
        public void handleMessage(Message msg) {
            // The register cases write the static slots through this reference. The unregister
            // cases address the class directly, which has the same effect.
            LivestreamService service = (LivestreamService) serviceRef.get();

            switch (msg.what) {
                // The sender's replyTo becomes the target. A second registration of the same kind
                // replaces the first.
                case 1: // register main view
                    service.mainViewMessenger = msg.replyTo;
                    break;
                case 12: // register dloc view
                    service.dlocViewMessenger = msg.replyTo;
                    break;
                case 32: // register protocol check view
                    service.protocolCheckMessenger = msg.replyTo;
                    break;
                case 33: // register plausibility view
                    service.plausibilityMessenger = msg.replyTo;
                    break;

                // Both events go to the controller with no delay, one after the other, so its
                // queue handles async_reset before start.
                case 1013: // suggest dlocs
                    service.dispatchEvent(StreamStateMachine.Event.async_reset);
                    service.dispatchEvent(StreamStateMachine.Event.start);

                    break;
                // The dloc is read from the "dloc" key and passed to the controller. It is then
                // echoed to the main view as message 13.
                case 4: // suggested dloc
                    Telegram dloc = msg.getData().getParcelable("dloc");
                    service.dispatchEventWithDloc(StreamStateMachine.Event.dloc, dloc, 0);
                    service.forwardDlocToMain(dloc);
                    break;

                // Same path as case 4, but the event is dloc_test and the echo goes to the
                // protocol check view, also as message 13.
                case 3: // suggested dloc for test
                    Telegram dlocTest = msg.getData().getParcelable("dloc");
                    service.dispatchEventWithDloc(StreamStateMachine.Event.dloc_test, dlocTest, 0);
                    service.forwardDlocToValidator(dlocTest);

                    break;
                case 6: // stop
                    service.dispatchEvent(StreamStateMachine.Event.stop);
                    break;
                case 5: // reset
                    service.dispatchEvent(StreamStateMachine.Event.refresh);
                    break;
                // stopSelf leads to onDestroy, which posts stop to the controller after the term
                // posted here. getService returns the instance stored in onCreate.
                case 9: // terminate
                    service.dispatchEvent(StreamStateMachine.Event.term);
                    getService(service).stopSelf();
                    break;

                case 7: // send start dloc for testData
                    Telegram dlocTestData = msg.getData().getParcelable("dloc");
                    service.dispatchEventWithDloc(StreamStateMachine.Event.start_test_data, dlocTestData,0);
                    break;

                case 8: // stop test data
                    msg.getData();
                    service.dispatchEvent(StreamStateMachine.Event.stop_test_data);
                    break;

                // The slot is cleared without checking who sent the request, so any client sending
                // 21 unregisters the current dloc view.
                case 21: // unregister dloc view
                    LivestreamService.dlocViewMessenger = null;
                    break;
                case 22: // unregister main view
                    LivestreamService.mainViewMessenger = null;
                    break;
                case 23: // unregister protocol check view
                    LivestreamService.protocolCheckMessenger = null;
                    break;
                case 24: // unregister plausibility view
                    LivestreamService.plausibilityMessenger = null;
                    break;

                    // Unknown ids are logged and then passed to the base Handler.
                    default:
                    Log.i("ASAService","incomingHandler fell through switch");
                    super.handleMessage(msg);

            }
        }
    }

    /**
     * Receives the controller's output on the main thread and hands each payload to the matching
     * forwarder.
     */
    static final class NetHandler extends Handler {
        private final WeakReference serviceRef;

        NetHandler(LivestreamService service)
        {
            serviceRef = new WeakReference(service);
        }


        @Override
        public void handleMessage(Message msg)
        {
            LivestreamService service = (LivestreamService) serviceRef.get();
            switch (msg.what)
            { case 1007: // async record
                {
                    // The incoming data becomes the shared bundle, read here on the main thread.
                    setSharedBundle(msg.getData());

                    // Forwarded to the main view as message 10 under the key "record".
                    service.forwardRecord(getSharedBundle().getParcelable("record"));

                    break;
                }

                case 1011: // error

                { Log.d("ASAService","got error, sending to UI");
                    setSharedBundle(msg.getData());

                    // The error text goes to every registered view, not only one.
                    service.forwardError(getSharedBundle().getString("error"));

                    break;
                }

                case 1008: // dloc list
                { Log.d("ASAService","got DLOC signal, sending list to UI");
                    setSharedBundle(msg.getData());

                    // The list arrives under "dloc" and is repackaged as "dloc-list" for the dloc
                    // view. The address and version strings pass through under their own keys.
                    service.forwardDlocList( getSharedBundle().getParcelableArrayList("dloc"),getSharedBundle().getString("NetmanAdress"),getSharedBundle().getString("NetmanVersion"));

                    break;
                }
                case 1015: { // pretest data
                    setSharedBundle(msg.getData());

                    // Sent to the protocol check view as message 15.
                    service.forwardPretestData(getSharedBundle().getParcelable("pretestdata"));

                    break;
                }
                case 1009: { // test data
                    setSharedBundle(msg.getData());

                    // Sent to the plausibility view as message 17, stored under the key "record2".
                    service.forwardTestData(getSharedBundle().getParcelable("testdata"));

                    break;
                }
                case 1017:
                { service.notifyCheckViews(19); //Pretest/plausibility check beenden, aber nicht asst reseten
                    break;
                }

                // Unlike IncomingHandler, unknown ids here are only logged and not passed to
                // super.
                default: {
                    Log.e("ASAService","netHandler got unknkown message");
                }
            }
        }
    }

    /**
     * Returns the instance stored in onCreate, so it is null before onCreate has run.
     */
    static Service getService(LivestreamService service) {
        return service.serviceInstance;
    }

    /**
     * There is only one static bundle, shared by all NetHandler messages and all service
     * instances.
     */
    static Bundle getSharedBundle() {
        return LivestreamService.bundle;
    }

    static void setSharedBundle(Bundle bundle) {
        LivestreamService.bundle = bundle;
    }

    /**
     * This method and the dispatch and forward methods after it are one-line entry points for the
     * two handlers. Each delegates to a private sender.
     */
    void dispatchEvent(StreamStateMachine.Event event) {
        sendEvent(event);
    }

    void dispatchEventWithDloc(StreamStateMachine.Event event, Telegram dloc, long delay) {
        sendEventToController(event, dloc, delay);
    }

    void forwardError(String error) {
        sendErrorToViews(error);
    }

    void notifyCheckViews(int msg) {
        sendCheckStatus(msg);
    }

    void forwardDlocList(ArrayList dlocList,String NetmanAdress, String NetmanVersion) {
        sendDlocList(dlocList,NetmanAdress,NetmanVersion);
    }

    void forwardPretestData(TestReport pretestData) {
        sendPretestDataToUi(pretestData);
    }

    void forwardRecord(StatusRecord record) {
        sendRecordToUi(record);
    }

    void forwardTestData(TrackSample trackSampleData) {
        sendTestDataToUi(trackSampleData);
    }

    void forwardDlocToMain(Telegram dloc) {
        sendDlocToMainView(dloc);
    }

    void forwardDlocToValidator(Telegram dloc) {
        sendDlocToValidator(dloc);
    }

    /**
     * Logs the current Wi-Fi connection details, read through the application context's
     * WifiManager. Called once per start command.
     */
    private void logWifiInfo() {
        WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        Log.d("ASAService",info.toString());

    }

    /**
     * Sends message 11 with a fresh bundle. On a RemoteException or NullPointerException the dloc
     * slot is cleared, so later lists log "not registered" until the view registers again.
     */
    private void sendDlocList(ArrayList dlocList,String NetmanAdress, String NetmanVersion) {

        if (dlocViewMessenger == null) {
            Log.e("ASAService","Dloc view not registered");
        } else {
            try {
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("dloc-list",dlocList); //arraylist muss in einer hülle platziert werden.
                bundle.putString("NetmanAdress",NetmanAdress);
                bundle.putString("NetmanVersion",NetmanVersion);
                Message msg = Message.obtain(null, 11);
                msg.setData(bundle);
                dlocViewMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e("ASAService","unable to send dloc list to view");
                dlocViewMessenger = null;
            } catch (NullPointerException npe) {
                Log.e("ASAService","View no longer available");
                dlocViewMessenger = null;
            }
        }
    }

    /**
     * Each view gets its own bundle and its own Message, because a Message cannot be sent twice.
     * The dloc and main views receive id 12, and the two check views receive id 99. Each send has
     * its own try, so one dead client does not stop the others.
     */
    private void sendErrorToViews(String error) {

        if (dlocViewMessenger != null) {
            try {
                Bundle bundle = new Bundle();
                bundle.putString("error",error);
                Message msg = Message.obtain(null,12);
                msg.setData(bundle);
                dlocViewMessenger.send(msg);

            } catch (RemoteException e) {
                Log.e("ASAService","unable to send error to dloc view");
                dlocViewMessenger = null;
            }
        }

        if (mainViewMessenger != null) {
            try {
                Bundle bundle = new Bundle();
                bundle.putString("error",error);
                Message msg = Message.obtain(null,12);
                msg.setData(bundle);
                mainViewMessenger.send(msg);

             } catch (RemoteException e) {
                Log.e("ASAService","unable to send error to main view");
                mainViewMessenger = null;
            }
        }

        if (protocolCheckMessenger != null) {
            try {
                Bundle bundle = new Bundle();
                bundle.putString("error",error);
                Message msg = Message.obtain(null,99);
                msg.setData(bundle);
                protocolCheckMessenger.send(msg);

            } catch (RemoteException e) {
                Log.e("ASAService","unable to send error to main view");
                protocolCheckMessenger = null;
            }
        }
        if (plausibilityMessenger != null) {
            try {
                Bundle bundle = new Bundle();
                bundle.putString("error",error);
                Message msg = Message.obtain(null,99);
                msg.setData(bundle);
                plausibilityMessenger.send(msg);

            } catch (RemoteException e) {
                Log.e("ASAService","unable to send error to main view");
                plausibilityMessenger = null;
            }
        }
    }

    /**
     * The two check views are handled independently. A missing one is logged and skipped, and a
     * dead one has its slot cleared while the other still receives the status.
     */
    private void sendCheckStatus(int msg) {

        if (protocolCheckMessenger == null) {
            Log.e("ASAService", "protocolCheckActivityMessenger view not registered");
        } else {
            try {
                Message messageSend = Message.obtain();
                messageSend.what = msg;
                protocolCheckMessenger.send(messageSend);
            } catch (RemoteException e) {
                Log.e("ASAService", "protocolCheckActivityMessenger The client is dead");
                protocolCheckMessenger = null;
            }
        }
        if (plausibilityMessenger == null) {
            Log.e("ASAService", "plausibilityActivityMessenger view not registered");
        } else {
            try {
                Message messageSend = Message.obtain();
                messageSend.what = msg;
                plausibilityMessenger.send(messageSend);
            } catch (RemoteException e) {
                Log.e("ASAService", "plausibilityActivityMessenger The client is dead");
                plausibilityMessenger = null;
            }
        }
    }

    /**
     * Shorthand for an event with no dloc and no delay.
     */
    private void sendEvent(StreamStateMachine.Event event)
    {
        sendEventToController(event,null,0);
    }

    /**
     * msg.what is the enum ordinal, so the controller must decode it with the same constant order.
     * For example, an enum whose third constant is start sends what 2. Reordering the constants
     * changes every id.
     */
    private void sendEventToController(StreamStateMachine.Event event, Telegram dloc, long delay)
    {   if (controllerThread == null) {
        Log.e("ASAService", "sendMessageToController: controller is null");
        return;
    }

    Log.d("ASAService", "sending " + event.name() + " to controller");

    // obtainMessage binds the message to the controller's handler, so it is handled on the
    // controller's looper, not on the main thread.
    Message msg = controllerThread.getHandler().obtainMessage(); //erzeugt leere message

    msg.what = event.ordinal(); // welcher wert kommt rein?



        // Each controller message gets a bundle of its own, holding only the dloc if there is one.
        Bundle bundle = new Bundle();
        if (dloc != null) {
            bundle.putParcelable("dloc",dloc);
        } else {
            Log.d("ASAService", "dloc ist null");
        }

    msg.setData(bundle);

        // A delay of zero or less sends at once. A delay of 500 would queue the message 500 ms
        // later. Every caller in this service passes 0.
        if (delay <= 0)
    {
        controllerThread.getHandler().sendMessage(msg);
    }
        else
    {
        controllerThread.getHandler().sendMessageDelayed(msg, delay);
   }
    }

    /**
     * Message 15 goes only to the protocol check view, and the slot is cleared if that client has
     * died.
     */
    private void sendPretestDataToUi(TestReport pretestData)
    {
        if (protocolCheckMessenger == null) {
            Log.e("ASAService","main view not registered");
        } else {
            try {
                Bundle bundle = new Bundle();
                bundle.putParcelable("pretestdata",pretestData);
                Message msg = Message.obtain(null,15);
                msg.setData(bundle);
                protocolCheckMessenger.send(msg);

            } catch (RemoteException e) {
                Log.e("ASAService","sendMessageToUI The client is dead");
                protocolCheckMessenger = null;
            }
        }
    }

    /**
     * Message 10 carries the record under "record" to the main view only.
     */
    private void sendRecordToUi(StatusRecord record) {

        if (mainViewMessenger == null) {
            Log.e("ASAService","main view not registered");
        } else {
            try {
                Bundle bundle = new Bundle();
                bundle.putParcelable("record",record);
                Message msg = Message.obtain(null, 10);
                msg.setData(bundle);
                mainViewMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e("ASAService", "sendMessageToUI The client is dead");
                mainViewMessenger = null;
            }
        }
    }

    /**
     * Message 17 carries the sample under "record2" to the plausibility view only.
     */
    private void sendTestDataToUi(TrackSample trackSampleData) {

        if (plausibilityMessenger == null) {
            Log.e("ASAService", "main view not registered");
        } else {
            try {
                Bundle bundle = new Bundle();
                bundle.putParcelable("record2", trackSampleData);
                Message msg = Message.obtain(null, 17);
                msg.setData(bundle);
                plausibilityMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e("ASAService", "sendMessageToUI The client is dead");
                plausibilityMessenger = null;
            }
        }
    }

    /**
     * Static, because it touches only the static slots. The echo goes to the main view as message
     * 13.
     */
    private static void sendDlocToMainView(Telegram dloc) {

        if (mainViewMessenger == null) {
            Log.e("ASAService","main view not registered");
        } else {
            try {
                Bundle bundle = new Bundle();
                bundle.putParcelable("dloc",dloc);
                Message msg = Message.obtain(null,13);
                msg.setData(bundle);
                mainViewMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e("ASAService","sendSelectedDlocToMainView The client is dead");
                mainViewMessenger = null;

            }
        }

    }
    /**
     * Uses the same id 13 and key "dloc" as the main-view echo, but the target is the protocol
     * check view.
     */
    private static void sendDlocToValidator(Telegram dloc) {

        if (protocolCheckMessenger == null) {
            Log.e("ASAService","Validator view not registered");
        } else {
            try {
                Bundle bundle = new Bundle();
                bundle.putParcelable("dloc",dloc);
                Message msg = Message.obtain(null,13);
                msg.setData(bundle);
                protocolCheckMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e("ASAService","sendSelectedDlocToMainView The client is dead");
                protocolCheckMessenger = null;

            }
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("ASAService","LivestreamService onBind");
        return messenger.getBinder(); // messenger uses handler provides with serrvice connection for the bound view;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        serviceInstance = this;
        dlocSelectionIntent = new Intent(this,DlocSelection.class);
        Log.d("ASAService", "LivestreamService onCreate");
        if (!LivestreamService.serviceStarted) {
            LivestreamService.serviceStarted = true;
        }

//notification channel setup
        Notification notification = new Notification();
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel mChannel=new NotificationChannel("my_channel_01", "Channel human readable title", importance);
        NotificationManager notificationManager= (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(mChannel);

        notification = new NotificationCompat.Builder(this, "my_channel_01")
                .setContentTitle("TestTitle")
                .setContentText("TestText")
                .build();
        startForeground(1,notification);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.d("ASAService", "LivestreamService onDestroy");
        LivestreamService.serviceStarted = false;
        this.sendEvent(StreamStateMachine.Event.stop);
    }

    /**
     * Runs on every start request, so it both refreshes the foreground notification and replaces
     * the controller.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Everything 2 B done when user starts streamin process
        Log.d("ASAService", "LivestreamService onStartCommand");

        // Notification to run in foreground und to attach pending Intent to PendingActivity
        String CHANNEL_ID = "de.cartesy.livestream.N1";
        // IMPORTANCE_NONE, together with the settings below, keeps this channel silent, without
        // lights or badges, and private on the lock screen.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Livestream",
                NotificationManager.IMPORTANCE_NONE);

        channel.enableLights(false);
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);

        //Create foreground service with association to DlocSelection class:
        Notification notification =
                new Notification.Builder(this, CHANNEL_ID)
                        .setChannelId(CHANNEL_ID)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                                R.drawable.asa_logo))
                        .setSmallIcon(R.drawable.ic_play_arrow_black_24px) //Todo: change to logo
                        .setContentTitle(getString(R.string.not_foreground_service_msg)) //Todo : display MTU number
                        .setContentIntent(PendingIntent.getActivity(this, // opens dloc selection by clicking notification
                                startId, dlocSelectionIntent,
                                PendingIntent.FLAG_IMMUTABLE))
                        .build();

        // startId serves as both the notification id and the PendingIntent request code, so it
        // differs on each start command. Newer Android releases require the explicit
        // FLAG_IMMUTABLE passed above.
        startForeground(startId, notification);


        logWifiInfo();

        // Read through the application context and handed to the new Controller.
        WifiManager wm = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Each start command creates and starts a new Controller. An earlier one is terminated as
        // message 9 does, and its thread ends once it has handled that.
        if (this.controllerThread != null) {
            // term is posted before quitSafely, so it is already queued and the old controller
            // handles it before its looper stops.
            dispatchEvent(StreamStateMachine.Event.term);
            this.controllerThread.quitSafely();
        }
        // The new controller receives netHandler for its replies, the WifiManager, and this
        // service.
        this.controllerThread = new Controller(this.netHandler, wm,this);
        this.controllerThread.start();

        // START_STICKY asks the system to recreate the service after it is killed and call this
        // method again, possibly with a null intent. The intent is not read here, so that path
        // also builds a fresh controller.
        return Service.START_STICKY;
    }




}
