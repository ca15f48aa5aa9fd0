/*
 * Lets the user pick an entry from a list supplied by LivestreamService, talking to that service
 * through a pair of Messengers. onCreate starts and binds the service. Once the connection
 * callback has set serviceMessenger, requests go out through sendMessageToService. The service
 * answers on replyMessenger, whose IncomingHandler refills dlocList, and DlocAdapter shows that
 * list. Picking an entry opens a popup that hands the entry to the service and MainActivity, or to
 * ValidatorActivity. The send helpers act only while connected is true and serviceMessenger is
 * non-null; unbindLiveService clears connected and the disconnect callback clears
 * serviceMessenger.
 */
package de.dordefen.livestream;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import theme.ThemeSetup;

public class DlocSelection extends Activity implements SwipeRefreshLayout.OnRefreshListener {
    private final String tag = "ASADlocSelection";
    private SwipeRefreshLayout refreshLayout;
    /**
     * True when the last bindService call returned true, which can be before the callback has
     * delivered the binder; unbindLiveService sets it back to false.
     */
    boolean connected;
    /**
     * Set in onServiceConnected and set back to null in onServiceDisconnected; while it is null,
     * the send helpers drop their messages.
     */
    Messenger serviceMessenger = null;
    Bundle dlocBundle = new Bundle();
    /**
     * Attached as replyTo on each outgoing message so that the service's answers reach
     * IncomingHandler. That handler is created during activity construction, so it runs on the
     * main thread.
     */
    final Messenger replyMessenger = new Messenger(new IncomingHandler(this));
    private ListView listView = null;
    private Button refreshButton = null;
    /**
     * Shared with the adapter, which is built over this same list; the handler clears and refills
     * it in place, and notifyDataSetChanged then redraws the rows.
     */
    private ArrayList dlocList = new ArrayList();
    private DlocAdapter adapter = null;
    private TextView statusText = null;
    private final float textSizeLarge = 22.0f;
    private final float textSizeSmall = 12.0f;
    /**
     * Taken from each list reply and forwarded as an intent extra; an error reply sets it to an
     * empty string, and the web button then does nothing.
     */
    private String netmanAddress;
    private String netmanVersion;
    Context appContext = null;
    Context activity = null;
    private boolean resumed = false;
    private ServiceConnection serviceConnection = null;
    private Button webButton = null;
    private Button protocolButton = null;
    // fades the clicked view in again, then requests the list
    private View.OnClickListener fadeRefreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The list stays hidden until a list reply (11) makes it visible again.
            listView.setVisibility(View.INVISIBLE);
            v.setAlpha(0.0f);
            v.animate().setDuration(2000L).alpha(1.0f).withEndAction(new Runnable() {
                @Override
                public void run() {
                    v.setAlpha(1.0f);
                    sendMessageToService(5);
                }
            });
        }
    };

    private void createServiceConnection() {
        // Creates a fresh callback object on each call; bindService and unbindService both use
        // whichever object was created last.
        serviceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                Log.d(tag, "DlocSelection onServiceConnected");
                serviceMessenger = new Messenger(service);
                try {
                    // Sent straight through the new messenger, before 1013; if this send throws,
                    // the method returns and 1013 is never sent.
                    Message msg = Message.obtain(null, 12);
                    msg.replyTo = replyMessenger;
                    serviceMessenger.send(msg);
                } catch (RemoteException ignored) {
                    // service crash immediately (improbable, but possible)
                    Log.e(tag, "service has crashed before we could even do anything with it");
                    return;
                }
                // Goes through sendMessageToService, so it is dropped if connected has already
                // been reset.
                sendMessageToService(1013);
            }

            public void onServiceDisconnected(ComponentName className) {
                Log.d(tag, "DlocSelection onServiceDisconnected");
                // connected is left as it is, so sends are silently dropped until
                // onServiceConnected runs again.
                serviceMessenger = null;
            }
        };
    }

    private void openProtocolList(View v)
    {
        Intent protocollistintend = new Intent(this, ProtocolListActivity.class);
        startActivity(protocollistintend);
    }

    private void sendMessageToService(int msgType) {
        // Messages are dropped rather than queued. This happens before the connection callback and
        // after unbinding, so a list request made too early is simply lost.
        if (connected && serviceMessenger != null) {
            try {
                Message msg = Message.obtain(null, msgType);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e(tag, "sendMessageToService: " + e.getMessage());
            }
        }
    }

    private void sendDlocToService(Telegram location) {
        if (connected && serviceMessenger != null) {
            try {
                Log.d(tag, "sendMessageToService trying");
                // The Telegram travels both as the message's obj and in the data bundle under the
                // key "dloc".
                Message msg = Message.obtain(null, 4, location);
                Bundle bundle = new Bundle();
                bundle.putParcelable("dloc", location);
                msg.setData(bundle);

                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e(tag, "sendMessageToService: " + e.getMessage());
            }
        }
    }

    @Override
    public void onRefresh() {
        // Triggered by the swipe gesture; the spinner stays on until a list reply (11) switches it
        // off.
        refreshLayout.setRefreshing(true); // Refreshing.........
        requestDlocList(); // refresh data
    }

    void bindLiveService() {
        createServiceConnection();
        // Flag 0 (no BIND_AUTO_CREATE) only connects to a service that is already running.
        // serviceMessenger is set later in the callback; only a failed bind leads to startService
        // and a second bind.
        connected = bindService(new Intent(this, LivestreamService.class), serviceConnection, 0);
        if (!connected) {
            startService(new Intent(this, LivestreamService.class));
            createServiceConnection();
            connected = bindService(new Intent(this, LivestreamService.class), serviceConnection, 0);
        }
    }

    @Override
    public void onBackPressed() {
        // Sent before unbinding, while the messenger is still bound; unbindLiveService then sends
        // its own message as well.
        sendMessageToService(9);
        unbindLiveService();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Log.d(tag, "DlocSelection onCreate");
        activity = this;
        ThemeSetup.applyTo(this);
        // Views can only be looked up after setContentView. The list starts out GONE and is shown
        // by the handler once a list arrives.
        setContentView(R.layout.activity_location_selection);
        refreshButton = findViewById(R.id.refresh_button);
        listView = findViewById(R.id.locationlist_listview);
        statusText = findViewById(R.id.statusText);
        listView.setVisibility(View.GONE);
        webButton = findViewById(R.id.webButton);
        protocolButton = findViewById(R.id.protokollButton);
        protocolButton.setOnClickListener((v -> openProtocolList(v)));

        // dlocList is still empty here, so the adapter starts with no rows.
        adapter = new DlocAdapter(this, R.layout.list_dloc_item, dlocList);
        adapter.notifyDataSetChanged();
        refreshLayout = findViewById(R.id.swlListItems);
        refreshLayout.setOnRefreshListener(this);
        // Posted so that the spinner is switched on after the layout is attached. The request
        // inside is dropped if the service has not connected yet.
        refreshLayout.post(new Runnable() {
                               @Override
                               public void run() {
                                   refreshLayout.setRefreshing(true);
                                   requestDlocList();
                               }
                           }
        );
        listView.setAdapter(adapter);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                refreshLayout.setRefreshing(true);
                requestDlocList();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    final View view,
                                    int position,
                                    long id) {
                final Telegram selectedItem = (Telegram) parent.getItemAtPosition(position);
                //open floating menu
                PopupMenu popup = new PopupMenu(DlocSelection.this, view);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.floating_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(item -> {
                    int itemId = item.getItemId();
                    if (itemId == R.id.live_monitor) {
                        Log.d(tag, "selected: " + selectedItem);
                        // Emptied before switching screens, so after returning the list stays
                        // blank until the service sends a new one.
                        dlocList.clear();
                        adapter.notifyDataSetChanged();
                        sendDlocToService(selectedItem);
                        Intent intent = new Intent(DlocSelection.this, MainActivity.class);
                        Log.d("ItemName: ", "" + netmanVersion);
                        intent.putExtra("dloc", selectedItem.name);
                        intent.putExtra("NetmanAdress", netmanAddress);
                        intent.putExtra("NetmanVersion", netmanVersion);
                        dlocList.clear();
                        startActivity(intent);
                        overridePendingTransition(R.anim.from_middle_main, R.anim.to_middle_selection);
                    } else if (itemId == R.id.dictionary) {
                        Intent dictIntent = new Intent(DlocSelection.this, ValidatorActivity.class);
                        // Passes the whole Telegram as a parcelable extra, while the live-monitor
                        // branch passes only its name.
                        dictIntent.putExtra("dloc", selectedItem);
                        dictIntent.putExtra("NetmanAdress", netmanAddress);
                        dictIntent.putExtra("NetmanVersion", netmanVersion);
                        startActivity(dictIntent);
                        overridePendingTransition(R.anim.from_middle_main, R.anim.to_middle_selection);
                    }
                    // Returns false for both menu items.
                    return false;
                });
                popup.show();
            }
        });
        // make sure that the service is really running
        startService(new Intent(this, LivestreamService.class));
        // Runs after startService, so the flag-0 bind inside normally finds the service already
        // running.
        bindLiveService();
        appContext = getApplicationContext();

        webButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays inactive until a list reply has stored a non-empty address.
                if (netmanAddress != null && !netmanAddress.equals("")) {
                    Intent webIntent = new Intent(DlocSelection.this, WebActivity.class);
                    webIntent.putExtra("NetmanAdress", netmanAddress);
                    webIntent.putExtra("NetmanVersion", netmanVersion);
                    startActivity(webIntent);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        Log.d(tag, "DlocSelection onDestroy");
        // Does nothing if onBackPressed has already unbound, because connected is false by then.
        unbindLiveService();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.d(tag, "DlocSelection onPause");
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds if an earlier bind failed; a disconnected service connects again through the
        // binding it has. Then every resume asks for 1013 and a fresh list.
        if (!connected) {
            bindLiveService();
        }
        resumed = true;
        refreshLayout.setRefreshing(true); // Refreshing.........
        sendMessageToService(1013);
        requestDlocList(); // refresh data
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(tag, "DlocSelection onStart");
    }

    @Override
    protected void onStop() {
        Log.d(tag, "DlocSelection onStop");
        super.onStop();
    }

    void unbindLiveService() {
        // Guarded by connected so that a second call, such as onDestroy after onBackPressed, does
        // nothing.
        if (connected) {
            if (serviceMessenger != null) {
                try {
                    // Sent before unbindService while the messenger can still deliver; a
                    // RemoteException is logged and the unbind goes ahead anyway.
                    Message msg = Message.obtain(null, 21);
                    msg.replyTo = replyMessenger;
                    serviceMessenger.send(msg);
                } catch (RemoteException e) {
                    Log.e(tag, "no livestream service");
                    e.printStackTrace();
                }
            }
            unbindService(serviceConnection);
            // Cleared so that onResume binds again.
            connected = false;
        }
    }


    /**
     * A non-static inner class that reaches the activity through a weak reference. requireNonNull
     * throws a NullPointerException once the activity has been collected.
     */
    class IncomingHandler extends Handler {
        private final WeakReference activityRef;

        IncomingHandler(DlocSelection activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DlocSelection activity = (DlocSelection) activityRef.get();
            Objects.requireNonNull(activity);
            Log.d(tag, "IncomingHandler get message " + msg.what);
            switch (msg.what) {
                // Expects the data bundle to hold a parcelable list under "dloc-list" and strings
                // under "NetmanAdress" and "NetmanVersion". A null list would throw in the loop
                // below.
                case 11: // dloc list received
                    activity.listView.setVisibility(View.VISIBLE);
                    activity.dlocBundle = msg.getData();

                    ArrayList dlocs = activity.dlocBundle.getParcelableArrayList("dloc-list");

                    activity.netmanAddress = activity.dlocBundle.getString("NetmanAdress");
                    activity.netmanVersion = activity.dlocBundle.getString("NetmanVersion");

                    activity.statusText.setText("Netman IP: " + activity.netmanAddress + "\nVersion: " + activity.netmanVersion + "\n\nApp-Version: 2.1.5");

                    activity.statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, activity.textSizeSmall);

                    // The handler already runs on the main thread, so this runs at once. The list
                    // is replaced, not appended to, so a reply with three entries always leaves
                    // exactly three rows.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.dlocList.clear();
                            for (Telegram t : (ArrayList<Telegram>) dlocs) {
                                activity.dlocList.add(t);
                            }
                            activity.adapter.notifyDataSetChanged();
                        }
                    });
                    // Ends the spinner, whichever of onCreate, onResume, the refresh button or the
                    // swipe started it.
                    activity.refreshLayout.setRefreshing(false);

                    // Uses the outer instance directly, not the weak reference, to load and start
                    // the fade-in on the refresh layout.
                    Animation animationFadeIn = AnimationUtils.loadAnimation(DlocSelection.this, R.anim.fade_in);
                    ViewGroup layout = (ViewGroup) findViewById(R.id.swlListItems);
                    layout.startAnimation(animationFadeIn);
                    layout.setVisibility(View.VISIBLE);

                    break;
                case 12: { // error reported by the service
                    String errorMsg = msg.getData().getString("error");
                    // Falls back to the app's own error string when the reply has no "error"
                    // entry.
                    if (errorMsg == null)
                        errorMsg = activity.getString(R.string.error_string);
                    activity.statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, activity.textSizeLarge);
                    activity.statusText.setText(errorMsg);
                    // Blanking the address and version leaves the web button doing nothing until
                    // the next list reply.
                    activity.netmanAddress = "";
                    activity.netmanVersion = "";
                }
                break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    private class DlocAdapter extends ArrayAdapter {

        /**
         * Filled once from the list given to the constructor and not updated afterwards; in
         * onCreate that list is empty, so the map stays empty.
         */
        HashMap positionMap = new HashMap();

        public DlocAdapter(Context context, int view, List valueList) {
            super(context, view, valueList);

            for (int i = 0; i < valueList.size(); i++) {
                positionMap.put((Telegram) valueList.get(i), i);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Telegram dloc = (Telegram) getItem(position);

            // Inflates a row only when no recycled view is offered. Only the text is set on each
            // call, so a reused row shows the name of the item at its new position.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_dloc_item, parent, false);
            }
            TextView textView1 = convertView.findViewById(R.id.list_dloc_text);
            textView1.setText(dloc.name);

            return convertView;
        }
    }

    public void requestDlocList() {
        // Hidden until a list reply (11) makes it visible again; if the send is dropped, the list
        // stays hidden.
        listView.setVisibility(View.INVISIBLE);
        sendMessageToService(5);
    }

}
