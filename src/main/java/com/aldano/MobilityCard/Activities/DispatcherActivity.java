/*
 * Serves as the app's home screen: it fills a grid with the repository's services and, on a tap,
 * starts the matching activity or external app, or shows a dialog explaining why nothing started.
 * As an Observer of the repository it rebuilds the grid on "ObserverServices" and, on
 * "ObserverInitialization", closes the loading dialog and runs the terms-of-use check. The terms
 * are rendered in a WebView that a background task waits on, and hints are shown only after they
 * are accepted. onCreate also starts in-app billing setup, which queries the premium SKU and sets
 * a flag on the application when the purchase is found. onStart starts and binds a location
 * tracker service that onStop unbinds and sometimes stops, and a pager shows marketing images
 * sized to an image's aspect ratio.
 */
package com.aldano.MobilityCard.Activities;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.viewpagerindicator.PageIndicator;
import com.aldano.MobilityCard.Adapters.GridAdapter;
import com.aldano.MobilityCard.Adapters.GridItem;
import com.aldano.MobilityCard.Factories.RepositoryFactory;
import com.aldano.MobilityCard.Fragments.WebViewFragment;
import com.aldano.MobilityCard.Helpers.Environment;
import com.aldano.MobilityCard.Helpers.LocationTracker;
import com.aldano.MobilityCard.Interfaces.ConfigurationCallback;
import com.aldano.MobilityCard.Interfaces.Repository;
import com.aldano.MobilityCard.Main.MobilityCardApplication;
import com.aldano.MobilityCard.Model.AppService;
import com.aldano.MobilityCard.Model.Hint;
import com.aldano.MobilityCard.R;
import com.aldano.MobilityCard.RegisterActivity;
import com.aldano.MobilityCard._dealersearch.main.DealerSearchActivity;
import com.aldano.MobilityCard._fuelstationsearch.main.FuelActivity;
import com.aldano.MobilityCard._moreapps.Activities.MoreAppsActivity;
import com.aldano.MobilityCard._parking.main.ParkingActivity;
import com.aldano.MobilityCard._trafficjam.TrafficJamActivity;
import com.aldano.MobilityCard._trafficjamprediction.main.TrafficJamPredictionActivity;
import com.aldano.MobilityCard.util.IabHelper;
import com.aldano.MobilityCard.util.IabResult;
import com.aldano.MobilityCard.util.Inventory;
import com.aldano.MobilityCard.util.Purchase;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer so the repository can push the string notifications "ObserverServices" and
 * "ObserverInitialization" into update().
 */
public class DispatcherActivity extends ActionBarActivity implements Observer {

    /**
     * Holds the activity for dialog builders created inside anonymous classes and the inner task,
     * where a bare this would name the enclosing anonymous object.
     */
    private final Context self = this;

    /**
     * Used both for a grid tap on the register service and for the purchase button of the
     * expired-service dialog; onActivityResult reacts only to this code together with RESULT_OK.
     */
    private static final int REQUEST_REGISTER = 1;
    /**
     * Bundle key under which onSaveInstanceState records that state was saved, read back in
     * onCreate.
     */
    private final static String INSTANCE_STATE_SAVED = "instanceStateSaved";

    /**
     * True between onSaveInstanceState and the next onResume; onStop keeps the location service
     * running while it is true, so a recreation such as a rotation does not stop the tracker.
     */
    private boolean instanceStateSaved;
    /**
     * Billing helper created in onCreate; its setup callback starts the inventory query handled by
     * mGotInventoryListener.
     */
    private IabHelper mHelper;
    /**
     * Last premium purchase found in the inventory, or null when none was returned.
     */
    private Purchase mPurchase;

    /**
     * Cached repository, filled lazily by getRepository() on first use.
     */
    private Repository mRepository;
    /**
     * Shown only while onActivityResult reloads the configuration after a successful registration,
     * and dismissed in that load's callback.
     */
    private ProgressDialog progressDialog;

    private LocationTracker locationTracker;
    private ServiceConnection locationTrackerConnection;

    // Dialog der angezeigt wird, wenn Daten zur erstmaligen Verwendung geladen werden
    private ProgressDialog mProgressDialog = null;
    /**
     * Shown by checkTermsOfUse while the terms load, and dismissed in
     * WebViewAsyncTask.onPostExecute just before the terms dialog appears.
     */
    private ProgressDialog mTermsOfUseProgressDialog = null;

    /**
     * Hint ids already shown by this activity instance, so repeated calls to
     * displayHintsIfNecessary show each hint at most once; the list starts empty again whenever
     * the activity is recreated.
     */
    private ArrayList<Integer> mDisplayedHintIds = new ArrayList<Integer>();

    /**
     * Only a successful query that returns a purchase for the premium SKU sets the application
     * flag; a failed query or a missing purchase leaves the flag as it was and never clears it.
     */
    final IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (!result.isFailure()) {
                // Has sku purchased?
                mPurchase = inventory.getPurchase(SKU_PREMIUM);

                // Checks the SKU again as well as null, so only a purchase whose SKU is exactly
                // "premium" counts.
                if (mPurchase != null && mPurchase.getSku().equals(SKU_PREMIUM)) {
                    ((MobilityCardApplication) getApplication()).setPremiumPurchased(true);
                }
            }
        }
    };

    /**
     * Static, so it is set when the class loads and is ready before the listener above, which is
     * an instance field, can run.
     */
    private static final String SKU_PREMIUM = "premium";

    /**
     * Registers this activity with the factory on the first call and caches what the factory
     * returns; every later call reuses that cached instance.
     */
    private Repository getRepository() {
        if (mRepository == null) {
            RepositoryFactory.registerRepository(this);
            mRepository = RepositoryFactory.getRepository();
        }
        return mRepository;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Read before super.onCreate so the flag matches a state that was saved before the
        // activity was recreated.
        if (savedInstanceState != null && savedInstanceState.getBoolean(INSTANCE_STATE_SAVED)) {
            instanceStateSaved = true;
        }

        super.onCreate(savedInstanceState);
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        // Turns on verbose billing logs only when Environment.isKons() returns true.
        if (Environment.isKons()) {
            mHelper.enableDebugLogging(true);
        }

        // Setup runs asynchronously, and the callback queries the inventory for the premium SKU
        // without checking the setup result.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

            @Override
            public void onIabSetupFinished(IabResult result) {
                List<String> skuDetails = new ArrayList<String>();
                skuDetails.add(SKU_PREMIUM);
                mHelper.queryInventoryAsync(true, skuDetails, mGotInventoryListener);
            }
        });

        setContentView(R.layout.dispatcher);
        // Final because the configuration callback and the click listener both capture it.
        final GridView gridView = (GridView) findViewById(R.id.dispatcherGridView);

        // init grid view to get services from repository which have been loaded from the back end
        initGridView(gridView);

        // register as listener
        getRepository().addObserver(this);

        // display progress bar for inti repository and continue with version and onclick listener
        if (!getRepository().isInitCompleted()) {
            // The observer is registered just before this check, so the initialization notice that
            // dismisses this dialog reaches update() even if it arrives right after the check.
            mProgressDialog = ProgressDialog.show(this, null, "Lade Daten für erste Verwendung");
        } else {
            // init is already completed, so display terms of use webview in dialog
            checkTermsOfUse();

            // Initialization is already done, so the configuration is reloaded at once; the grid
            // is rebuilt only on Success, while hints are offered whatever the result.
            // onActivityResult calls the same method with true instead of false.
            getRepository().loadConfiguration(new ConfigurationCallback() {
                @Override
                public void configurationResult(com.aldano.MobilityCard.Enums.Error error) {
                    // reget services
                    if (error == com.aldano.MobilityCard.Enums.Error.Success) {
                        initGridView(gridView);
                    }

                    // display hints
                    displayHintsIfNecessary();
                }
            }, false);
        }

        // Shows the version name, with the build number added when Environment.isKons() is true:
        // versionName 2.1 and versionCode 42 would read "Version: 2.1 Build: 42".
        final TextView txtVersion = (TextView) findViewById(R.id.txtVersion);
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (Environment.isKons()) {
                int build_number = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                txtVersion.setText("Version: " + version + " Build: " + build_number);
            } else {
                txtVersion.setText("Version: " + version);
            }
        } catch (PackageManager.NameNotFoundException e1) {
            // If the package info cannot be read, the label stays blank instead of showing partial
            // text.
            txtVersion.setText("");
        }

        // The pager shows the two marketing pages from WizardPagerAdapter, and the indicator below
        // it follows its current page.
        WizardPagerAdapter adapter = new WizardPagerAdapter(this);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);
        PageIndicator titleIndicator = (PageIndicator) findViewById(R.id.pager_indicator);
        titleIndicator.setViewPager(pager);

        // Set the scroll view at first position
        final ScrollView scrollView = (ScrollView) findViewById(R.id.main_scroll_view);
        // Posted so the scroll runs after the first layout pass, when the content height is known;
        // scrolling at once would have no effect on an unmeasured view.
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        });

        // Kept for the install dialogs built inside the click listener, where this names the
        // listener.
        final DispatcherActivity activity = this;

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Set from the service's active state for the current platform, and forced back to
                // false by branches that find nothing to launch.
                boolean activityToStartExists = false;
                // Stays true unless an install dialog already told the user what to do, so at most
                // one dialog follows a tap.
                boolean showWarningMessage = true;

                Intent intent = new Intent();
                // Platform code passed to isActive and isExpired; onActivityResult can change it
                // by switching the repository to premium.
                int platformInt = getRepository().getPlatformInt();

                // The services list can be replaced while loading, so a tap on a stale grid cell
                // whose index is past the list's end does nothing.
                if (position < getRepository().getServices().size()) // safty check if not during loading
                {
                    AppService service = getRepository().getServices().get(position);
                    String serviceName = service.getName();
                    activityToStartExists = service.isActive(platformInt);

                    // Zero means a plain startActivity; any other value sends the launch through
                    // startActivityForResult with that code.
                    int requestCode = 0;

                    // The debug entry is matched by the literal name "DEBUG", while every other
                    // service is matched against a string resource.
                    if (serviceName.equals("DEBUG")) {
                        intent.setClass(DispatcherActivity.this, DebugActivity.class);
                    } else if (serviceName.equals(getString(R.string.service_traffic_jam_map))) {
                        intent.setClass(DispatcherActivity.this, TrafficJamActivity.class);
                    } else if (serviceName.equals(getString(R.string.service_register))) {
                        intent.setClass(DispatcherActivity.this, RegisterActivity.class);
                        requestCode = REQUEST_REGISTER;
                    } else if (serviceName.equals(getString(R.string.service_dealer_search))) {
                        intent.setClass(DispatcherActivity.this, DealerSearchActivity.class);
                    } else if (serviceName.equals(getString(R.string.service_trafficjam_prediction))) {
                        intent.setClass(DispatcherActivity.this, TrafficJamPredictionActivity.class);
                    } else if (serviceName.equals(getString(R.string.service_parking))) {
                        intent.setClass(DispatcherActivity.this, ParkingActivity.class);
                    } else if (serviceName.equals(getString(R.string.service_fuel_search))) {
                        intent.setClass(DispatcherActivity.this, FuelActivity.class);
                    } else if (serviceName.equals(getString(R.string.service_information))) {
                        intent.setClass(DispatcherActivity.this, InformationActivity.class);
                    } else if (serviceName.equals(getString(R.string.service_more_apps))) {
                        intent.setClass(DispatcherActivity.this, MoreAppsActivity.class);
                    } else if (serviceName.equals(getString(R.string.service_faq))) {
                        // FAQ reuses the generic WebViewActivity, with the page URL and the
                        // service's localized display name passed as extras.
                        intent.setClass(DispatcherActivity.this, WebViewActivity.class);
                        intent.putExtra(WebViewFragment.ARG_URL, getString(R.string.url_faq));
                        intent.putExtra(WebViewFragment.ARG_TITLE,
                                getRepository().getServices().get(position)
                                        .getLocalizedDisplayName());
                    } else if (serviceName.equals(getString(R.string.service_banking))) {

                        final PackageManager packageManager = getPackageManager();
                        // Returns a launch intent only when that package is installed, otherwise
                        // null, which picks the branch below.
                        intent = packageManager.getLaunchIntentForPackage("com.aldano.Banking");

                        if (intent != null) {
                            // add category to avoid android chooser
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        } else {
                            // Fallback: Audi Banking App
                            intent = packageManager.getLaunchIntentForPackage("com.aldano.AudiBanking");
                            // Tried only when the first banking package has no launch intent; if
                            // this one is also missing, nothing can be started.
                            if (intent != null) {
                                // add category to avoid android chooser
                                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            } else {
                                activityToStartExists = false;
                            }
                        }

                        // Only a missing app is offered for installation; an installed one of an inactive
                        // or expired service shows the service's message below
                        if (intent == null) {
                            showWarningMessage = false;

                            // Reached only when neither banking package is installed; the dialog
                            // offers the store page of the first package.
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

                            // Setting Dialog Title
                            alertDialog.setTitle(R.string.install_banking_title);

                            // Setting Dialog Message
                            alertDialog.setMessage(R.string.install_banking_message);

                            // On pressing yes button open the store page
                            alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The market scheme asks the device's store app to
                                            // open the details page for the given package id.
                                            Uri uri = Uri.parse("market://details?id=" + "com.aldano.Banking");
                                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                            startActivity(goToMarket);
                                        }
                                    }
                            );

                            // on pressing cancel button
                            alertDialog.setNegativeButton(R.string.no, null);

                            // Showing Alert Message
                            alertDialog.show();
                        }
                    } else if (serviceName.equals(getString(R.string.service_damage_report))) {

                        final PackageManager packageManager = getPackageManager();
                        // The launch intent is used only to check that the app is installed; the
                        // actual start goes through the action set below.
                        intent = packageManager.getLaunchIntentForPackage("com.aldano.DamageAssistant");

                        if (intent != null) {
                            // start the damage report directly via its action
                            intent = new Intent();
                            // Starts the app through an implicit action, which the system resolves
                            // to whichever activity declares that action.
                            intent.setAction("com.aldano.DamageAssistant.DAMAGE_REPORT");
                        } else {
                            // Nothing is installed, so the service counts as unavailable and the
                            // install dialog below is shown instead of the generic warning.
                            activityToStartExists = false;
                        }

                        // Only a missing app is offered for installation; an installed one of an inactive
                        // or expired service shows the service's message below
                        if (intent == null) {
                            showWarningMessage = false;

                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

                            // Setting Dialog Title
                            alertDialog.setTitle(R.string.install_damage_report_title);

                            // Setting Dialog Message
                            alertDialog.setMessage(R.string.install_damage_report_message);

                            // On pressing yes button open the store page
                            alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Uri uri = Uri.parse("market://details?id=" + "com.aldano.DamageAssistant");
                                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                            startActivity(goToMarket);
                                        }
                                    }
                            );

                            // on pressing cancel button
                            alertDialog.setNegativeButton(R.string.no, null);

                            // Showing Alert Message
                            alertDialog.show();
                        }
                    } else {
                        // Service names without a branch never start anything, even when active,
                        // and fall through to the warning dialog.
                        activityToStartExists = false;
                    }

                    // Increment the provisioning counter for those services which have activity to start
                    if (activityToStartExists) {
                        // The counter is raised before the launch, and any exception is swallowed,
                        // so a failed count never stops the service from opening.
                        try {
                            RepositoryFactory.getRepository().incrementProvisioningCounter(service.getServiceId());
                        } catch (Exception e) {
                            // do nothing
                        }
                    }

                    // Check if activities are available
                    // >0: startActivityForResult() needs to be called
                    // =0: only startActivity() needs to be called
                    if (activityToStartExists && requestCode != 0) {
                        // Only the register service sets a request code, so its result comes back
                        // to onActivityResult under REQUEST_REGISTER.
                        startActivityForResult(intent, requestCode);
                    } else if (activityToStartExists) {
                        startActivity(intent);
                    } else if (showWarningMessage) // Inform user that activities are not yet available
                    {
                        // Message priority: an expired service gets a purchase button, else the
                        // service's own hint text is shown, else a generic text with the service
                        // name, version code, version name and platform.
                        AlertDialog.Builder alert = new AlertDialog.Builder(self);
                        if (service.isExpired(platformInt)) {
                            alert.setMessage(R.string.service_expired);

                            // The purchase button goes through the same registration flow as the
                            // register tile, so a successful purchase ends in onActivityResult.
                            alert.setPositiveButton("Kaufen", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    intent.setClass(DispatcherActivity.this, RegisterActivity.class);
                                    startActivityForResult(intent, REQUEST_REGISTER);
                                }

                            });
                        } else if (service.getHint() != null && !service.getHint().equals("")) {
                            alert.setMessage(service.getHint());

                        } else {
                            // Defaults stay at 0 and an empty name if the package info lookup
                            // fails, so the message can still be formatted.
                            int versionCode = 0;
                            String versionName = "";
                            try {
                                versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                                versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }

                            // The format arguments run in this order: service name, version code,
                            // version name, platform code.
                            alert.setMessage(getResources().getString(R.string.service_not_available
                                            , serviceName, versionCode, versionName
                                    , getRepository().getPlatformInt()));
                        }
                        alert.setNeutralButton("OK", null)
                                .create()
                                .show();
                    }
                }
            }
        });

        // Handles the intent that launched the activity; later intents arrive through onNewIntent.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles an intent delivered to an existing instance, applying the same back-stack reset
        // and jump as at creation.
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every fragment transaction, returning the
        // activity to its base layout.
        getFragmentManager().popBackStackImmediate(null,
                FragmentManager.POP_BACK_STACK_INCLUSIVE);

        // Wenn der Intent es verlangt, soll direkt zur InformationActivity gesprungen werden
        if (intent.hasExtra("serviceToLoad") && intent.getStringExtra("serviceToLoad").equalsIgnoreCase(getResources().getString(R.string.service_information))) {
            // Reached when the "serviceToLoad" extra matches the information service name,
            // ignoring case, so the launcher can open that screen directly.
            Intent i = new Intent();
            i.setClass(DispatcherActivity.this, InformationActivity.class);
            startActivity(i);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Start and bind the location tracker service
        locationTrackerConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is the tracker's local binder, so the service object is reachable in
                // this process and tracking starts as soon as the connection comes up.
                locationTracker = ((LocationTracker.LocationTrackerBinder) service).getService();
                locationTracker.start();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Cleared so onStop sees no tracker and may stop the service.
                locationTracker = null;
            }
        };

        // Started before binding so the service keeps running after unbindService; binding with
        // flags 0 does not create the service on its own.
        startService(new Intent(this, LocationTracker.class));
        bindService(new Intent(this, LocationTracker.class), locationTrackerConnection, 0);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        ViewPager pager;
        RelativeLayout.LayoutParams params;
        int width;
        Drawable drawable;

        pager = (ViewPager) findViewById(R.id.pager);
        // Uses the width measured by layout, so this runs on focus changes, when the pager has
        // already been measured.
        width = pager.getMeasuredWidth();
        drawable = getResources().getDrawable(R.drawable.image_autoversicherung);

        // Height keeps the reference image's aspect ratio: a 1080 px wide pager and a 540×270
        // drawable give 1080 / 540 × 270 = 540 px.
        params = new RelativeLayout.LayoutParams(width, (int) (((float) width / (float) drawable.getIntrinsicWidth()) * (float) drawable.getIntrinsicHeight()));
        pager.setLayoutParams(params);

        RelativeLayout rl = (RelativeLayout) findViewById(R.id.pager_frame);
        LinearLayout.LayoutParams lparams;

        // Recomputes the same height so the frame around the pager, and the indicator inside it,
        // match the pager's size.
        int height = (int) (((float) width / (float) drawable.getIntrinsicWidth()) * (float) drawable.getIntrinsicHeight());

        lparams = new LinearLayout.LayoutParams(width, height);
        rl.setLayoutParams(lparams);
    }


    /**
     * Builds one GridItem per service in list order, so grid positions match the indexes into
     * getServices() that the click listener uses; a new adapter replaces the old one each time.
     */
    private void initGridView(GridView gridView) {
        // init gridview
        ArrayList<AppService> services = getRepository().getServices();
        GridItem[] values = new GridItem[services.size()];
        int j = 0;
        int platformInt = getRepository().getPlatformInt();

        for (AppService service : services) {
            // A null name becomes empty so the equals checks below cannot throw; such a service
            // gets the default icon.
            String serviceName = (service.getName() == null) ? "" : service.getName();

            // Services without a specific icon below keep the info icon, and the badge text stays
            // null for every item.
            int normalResourceId = R.drawable.home_icon_info;
            String smallItemBadgeText = null;

            if (serviceName.equals(getString(R.string.service_traffic_jam_map))) {
                normalResourceId = R.drawable.home_icon_stauwarner;
            } else if (serviceName.equals(getString(R.string.service_dealer_search))) {
                normalResourceId = R.drawable.home_icon_werkstatt;
            } else if (serviceName.equals(getString(R.string.service_trafficjam_prediction))) {
                normalResourceId = R.drawable.home_icon_stauvorhersage;
            } else if (serviceName.equals(getString(R.string.service_parking))) {
                normalResourceId = R.drawable.home_icon_parken;
            } else if (serviceName.equals(getString(R.string.service_fuel_search))) {
                normalResourceId = R.drawable.home_icon_kraftstoff;
            } else if (serviceName.equals(getString(R.string.service_more_apps))) {
                normalResourceId = R.drawable.home_icon_more_apps;
            }

            // Marks the item active or inactive for the current platform, so the grid reflects the
            // same isActive rule the click handler uses.
            values[j] = new GridItem(this, service.getLocalizedDisplayName(), normalResourceId, service.isActive(platformInt), smallItemBadgeText);
            j++;
        }

        GridAdapter adapter = new GridAdapter(this, values);
        gridView.setAdapter(adapter);
    }

    /**
     * Shows one dialog per hint not yet shown by this instance, using only the German ("de") text
     * and button titles; both buttons only close the dialog, and several new hints open several
     * stacked dialogs.
     */
    private void displayHintsIfNecessary() {
        ArrayList<Hint> hints = getRepository().getHints();

        for (Hint hint : hints) {
            if (!mDisplayedHintIds.contains(hint.getHintId())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                // Set description into TextView
                builder.setMessage(hint.getLocalizedTextValues().get("de"));

                // Set OK button title
                if (hint.getLocalizedOkButtonTitles() != null && hint.getLocalizedOkButtonTitles().containsKey("de")) {
                    // An OK button is added only when a German title exists, so a hint may show
                    // with no OK button.
                    builder.setPositiveButton(hint.getLocalizedOkButtonTitles().get("de"), null); // do nothing if OK button is clicked
                }

                // Set button title if it exists
                if (hint.getLocalizedCancelButtonTitles() != null && hint.getLocalizedCancelButtonTitles().containsKey("de")) {
                    builder.setNegativeButton(hint.getLocalizedCancelButtonTitles().get("de"), null);  // do nothing if "later" button is clicked
                }

                // show the alertdialog
                builder.show();

                // mark hint as displayed
                mDisplayedHintIds.add(hint.getHintId());

                // update hint as displayed
                hint.updateWasDisplayed(true, this);
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful registration switches the platform; a cancelled one or another request
        // code changes nothing.
        if (requestCode == REQUEST_REGISTER && resultCode == RESULT_OK) {

            // Change platform to premium
            getRepository().setPlatformToPremium();

            // Update grid view
            final GridView gridView = (GridView) findViewById(R.id.dispatcherGridView);
            // Rebuilt at once so the active states reflect the premium platform before the
            // configuration reload finishes.
            initGridView(gridView);

            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Dienste aktualisieren");
            progressDialog.show();

            // The dialog is dismissed on every result, while the grid is rebuilt again only when
            // the reload succeeds.
            getRepository().loadConfiguration(new ConfigurationCallback() {
                @Override
                public void configurationResult(com.aldano.MobilityCard.Enums.Error error) {
                    // retrieve services
                    progressDialog.dismiss();

                    if (error == com.aldano.MobilityCard.Enums.Error.Success) {
                        initGridView(gridView);
                    }

                    // we're not interested in displaying hints after purchase
                }
            }, true);
        }
    }


    // Implementation for Observable pattern
    @Override
    public void update(Observable observable, Object data) {
        // Received services from serviceClient are available, refresh services on screen
        if (data.equals("ObserverServices")) {
            // A services update rebuilds the whole grid from the repository's current list.
            final GridView gridView = (GridView) findViewById(R.id.dispatcherGridView);
            initGridView(gridView);
        }
        // init completed, so dismiss dialog and display warning message if necessary
        else if (data.equals("ObserverInitialization")) {
            // dismiss progress dialog
            if (mProgressDialog != null) {
                // Null when initialization had already finished in onCreate, because the dialog is
                // then never shown.
                mProgressDialog.dismiss();
            }

            // Terms are checked only after initialization, because acceptance state and the terms
            // text both come from the repository.
            checkTermsOfUse();
        }
    }

    /**
     * Shows hints at once when the terms were accepted earlier; otherwise it loads the
     * "TermsOfUse" resource into an offscreen WebView and lets WebViewAsyncTask show it in a
     * dialog after rendering, with hints deferred until acceptance.
     */
    private void checkTermsOfUse() {
        // if terms of use is not accepted
        if (getRepository().isTermsOfUseAccepted() == false) {
            // otherwise display progress dialog and load terms of use and display it
            mTermsOfUseProgressDialog = ProgressDialog.show(DispatcherActivity.this, null, "Lade Nutzungsbedingungen");

            // Created before the WebView client so that onPageFinished can mark this task as
            // finished.
            final DispatcherActivity.WebViewAsyncTask asyncTask = new DispatcherActivity.WebViewAsyncTask();
            final WebView webView = new WebView(this);
            webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Runs on the main thread once the HTML has rendered and releases the
                    // background wait in doInBackground.
                    asyncTask.setWebViewFinished(true);
                }
            });
            getRepository().loadResource("TermsOfUse", new Repository.ResourceReceivedCallback() {

                @Override
                public void resourceReceived(String resource, com.aldano.MobilityCard.Enums.Error error) {
                    asyncTask.setWebView(webView);
                    // Loads the returned text as HTML with a null base URL and UTF-8 encoding.
                    webView.loadDataWithBaseURL(null, resource, "text/html", "UTF-8", null);
                    // The task starts only after loading has begun, and an AsyncTask runs once, so
                    // every call of checkTermsOfUse builds a new task.
                    asyncTask.execute(resource);
                }
            });
        } else {
            // terms of use is already accepted, so just display hints if applicable
            displayHintsIfNecessary();
        }
    }

    /**
     * Waits in the background until the terms WebView reports that its page finished, then builds
     * and shows a dialog that contains it.
     */
    private class WebViewAsyncTask extends AsyncTask<String, Void, AlertDialog.Builder> {

        private WebView webView;
        /**
         * Volatile because onPageFinished writes it on the main thread while doInBackground polls
         * it on a worker thread.
         */
        private volatile boolean webViewFinished = false;

        public void setWebView(WebView webView) {
            this.webView = webView;
        }

        public void setWebViewFinished(boolean webViewFinished) {
            this.webViewFinished = webViewFinished;
        }

        protected AlertDialog.Builder doInBackground(String... resource) {

            // wait until the web view has finished loading the page
            while (webViewFinished == false) try {
                // Polls every 20 ms; an interruption is ignored and the loop keeps waiting until
                // the flag is set.
                Thread.sleep(20);
            } catch (InterruptedException e) {

            }

            AlertDialog.Builder builder = new AlertDialog.Builder(self);
            // Not cancelable, so the dialog closes only through the accept button.
            builder.setCancelable(false);
            builder.setView(webView);

            builder.setPositiveButton("Akzeptieren", new DialogInterface.OnClickListener() {
                // Accepting stores the acceptance first, then shows any pending hints, so on later
                // starts the terms are skipped and hints appear directly.
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // store terms of use accepted, so that message will not be show again
                    getRepository().setTermsOfUseAccepted();

                    // terms of use alertdialog has only been shown now, so we could display hints now
                    displayHintsIfNecessary();
                }
            });

            return builder;
        }

        /**
         * Runs on the main thread, closing the loading dialog before the terms dialog appears.
         */
        protected void onPostExecute(AlertDialog.Builder builder) {
            // dismiss progress dialog, which is displayed while terms of use is loading
            mTermsOfUseProgressDialog.dismiss();

            // display alertdialog builder
            builder.show();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Any saved state is out of date once the activity resumes, so a later onStop may stop the
        // service again.
        instanceStateSaved = false;
    }


    @Override
    protected void onStop() {
        super.onStop();

        // Every onStart binds with a fresh connection, so every onStop unbinds it.
        unbindService(locationTrackerConnection);

        // When state was saved the service keeps running; otherwise it is stopped if the tracker
        // never connected or reports that it is not running.
        if (!instanceStateSaved) {
            if (locationTracker == null || !locationTracker.isRunning()) {
                stopService(new Intent(this, LocationTracker.class));
            }
        }
    }


    @Override
    protected void onDestroy() {
        // Without deregistration, later notifications would rebuild a grid in a destroyed activity
        // and keep that activity referenced.
        super.onDestroy();
        // the repository outlives this activity
        getRepository().deleteObserver(this);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The field tells this instance's onStop to keep the service; the bundle entry tells the
        // recreated instance's onCreate.
        instanceStateSaved = true;
        outState.putBoolean(INSTANCE_STATE_SAVED, true);
    }


    /**
     * Supplies the marketing pages; items and urls are parallel arrays indexed by page position,
     * and the page count comes from items, so urls needs at least as many entries.
     */
    class WizardPagerAdapter extends PagerAdapter {
        private final Context context;

        private int[] items = new int[]{
                R.drawable.image_cuf,
                R.drawable.image_autoversicherung
        };

        private int[] urls = new int[]{
                R.string.url_marketing_cuf,
                R.string.url_marketing_autoversicherung
        };


        public WizardPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            RelativeLayout relativeLayout = new RelativeLayout(context);
            relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ImageView view = new ImageView(context);
            // FIT_XY stretches the image to fill the page; since the pager is sized to a reference
            // image's aspect ratio, images with that same ratio keep their proportions.
            view.setScaleType(ImageView.ScaleType.FIT_XY);
            view.setImageResource(items[position]);
            view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            relativeLayout.addView(view, 0);

            ImageView imageButton = new ImageView(context);
            imageButton.setImageResource(R.drawable.info_btn_advert_slider_selector);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            // Converts 5 dp to pixels for the current screen, for example 10 px at a density of
            // 2.0.
            params.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
            params.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
            imageButton.setLayoutParams(params);
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the URL of the page that was tapped with ACTION_VIEW, letting the
                    // system pick a browser.
                    String url = getResources().getString(urls[position]);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            });
            relativeLayout.addView(imageButton, 1);

            // The page layout itself is returned as the key object, which isViewFromObject then
            // matches by identity.
            container.addView(relativeLayout, 0);
            return relativeLayout;
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // Identity check works because instantiateItem returns the very view it added.
            return view == obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            // Removes the page view created by instantiateItem when the pager discards that
            // position.
            container.removeView((View) view);
        }
    }


}
