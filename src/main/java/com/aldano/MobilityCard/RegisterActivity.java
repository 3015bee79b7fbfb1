/*
 * Lets the user unlock premium in three ways: enter or scan a coupon code that the repository
 * checks, buy the "premium" in-app product through IabHelper, or restore when the inventory shows
 * the product is already owned. Each successful path sets RESULT_OK and finishes, which the
 * calling activity uses to switch to premium. onCreate shows a progress dialog while IabHelper
 * setup runs. A successful setup queries the inventory, and the inventory listener dismisses the
 * dialog and reveals either the restore views or the purchase views. onActivityResult handles scan
 * results first, then passes request 10001 to IabHelper so it can complete a purchase flow.
 */
package com.aldano.MobilityCard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.aldano.MobilityCard.Factories.RepositoryFactory;
import com.aldano.MobilityCard.Helpers.Environment;
import com.aldano.MobilityCard.Helpers.IntentIntegrator;
import com.aldano.MobilityCard.Helpers.IntentResult;
import com.aldano.MobilityCard.Helpers.LogHelper;
import com.aldano.MobilityCard.Interfaces.Repository;
import com.aldano.MobilityCard.Main.MobilityCardApplication;
import com.aldano.MobilityCard.util.IabHelper;
import com.aldano.MobilityCard.util.IabResult;
import com.aldano.MobilityCard.util.Inventory;
import com.aldano.MobilityCard.util.Purchase;
import com.aldano.MobilityCard.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;

public class RegisterActivity extends ActionBarActivity {
	/**
	 * Key passed to getServiceDisplayName to get the action bar title.
	 */
	private static final String ServiceName = "Register";
	/**
	 * Product id used for the inventory query, for the purchase flow, and to match the purchase
	 * that comes back.
	 */
	private final static String SKU_PREMIUM = "premium";
	
	/**
	 * Same object as this, kept so the anonymous listeners can pass the activity, because inside
	 * them this is the listener.
	 */
	private final Activity activity = this;
	
	private IabHelper  mHelper;
	/**
	 * Dismissed in one of two places: on a failed setup, or when the inventory query finishes,
	 * whether it succeeded or failed.
	 */
	private ProgressDialog dialog;

	/**
	 * Set by the inventory listener; when it is non-null, the purchase views can be shown.
	 */
	private SkuDetails mSkuDetails;
	/**
	 * Set by the inventory listener; a non-null value means premium is already owned.
	 */
	private Purchase mPurchase; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    setContentView(R.layout.register);
		
	    dialog = new ProgressDialog(this);
	    dialog.show();
	    
	    // Public key string passed to the IabHelper constructor.
	    String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvh0FCJuF7dliuhF6vgpQ7"+
	    			"NEP8YCcvBjw0JsNqHBfADlp7wacVmnCe9lmwawYtXWDsQghDYXUFddLsE3N/j9tqLMm"+
	    			"tkb5rzcGpH5FnPeU5UD6wy7PJ/znW4QyXOfLLiLbHCuJ2MT4FRvDrpW5UUhiMua6ea"+
	    			"7oZkfX6hAuUITRr7D+uTZ0TEocCg98brXN2kKRummdyRxFQAPmzyHytC3D/eGjte+X"+
	    			"4lqgms5ck85yMjwVbKcX/0e3yPcsfKv4JQXEDpDBuFSEUDVXGY8JLZfeLyYv7RVjab"+
	    			"aJ8z+6sFscKwrwxrpl9k+p8Wosh3HcRXJUBwJ/19zv8xx1XeSN7dBhSQIDAQAB";
	    
	    mHelper = new IabHelper(this, base64EncodedPublicKey);

	    
	    	// Verbose billing logs are turned on only when Environment.isKons() is true.
	    	if (Environment.isKons())
	    		mHelper.enableDebugLogging(true);
	    
	    	// Hook up to in-app-purchase api
		    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					LogHelper.log(RegisterActivity.this, "Setup finished.");
					
					// The dialog is dismissed here because, after a failed setup, no inventory
					// query runs and its listener never dismisses it.
					if (!result.isSuccess()) {
						dialog.dismiss();
						complain("In-App-Käufe sind nicht verfügbar.");
						return;
					}
					
					LogHelper.log(RegisterActivity.this, "Setup successful. Querying inventory.");
					List<String> list = new ArrayList<String>();
					list.add(SKU_PREMIUM);
					// Passing true asks for SKU details for the listed SKU, so
					// inventory.getSkuDetails can return the price data that decides whether the
					// purchase views appear.
					mHelper.queryInventoryAsync(true, list, mGotInventoryListener);
				}
			});
		
	    // ActionBar
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(RepositoryFactory.getRepository().getServiceDisplayName(ServiceName));
		
	    TextView tvIntro = (TextView)findViewById(R.id.text_introduction);
	    TextView tvPurchase = (TextView)findViewById(R.id.text_purchase);
	    TextView tvHeadlinePurchase = (TextView)findViewById(R.id.headline_purchase);
	    TextView tvRestore = (TextView)findViewById(R.id.text_restore);
	    
		// Texts for the introduction, the purchase note and the restore note come from repository
		// keys, not from layout strings.
		tvIntro.setText(RepositoryFactory.getRepository().getValueForKey("AndroidPurchase"));
		tvPurchase.setText(RepositoryFactory.getRepository().getValueForKey("AndroidPurchase2"));
		tvRestore.setText(RepositoryFactory.getRepository().getValueForKey("AndroidRestore"));
    
		
	    // Button - Scan
	    Button scanButton = (Button)findViewById(R.id.button_scan);
	    scanButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
				// Configures the prompt the integrator shows, using the install-barcode-scanner
				// title and message; the scan result comes back through onActivityResult.
				IntentIntegrator integrator = new IntentIntegrator(activity);
				integrator.setTitleByID(R.string.install_barcode_scanner_title);
				integrator.setMessageByID(R.string.install_barcode_scanner_message);
				integrator.setButtonYesByID(R.string.yes);
				integrator.setButtonNoByID(R.string.no);
			
				// Limits scanning to QR codes.
				integrator.initiateScan(IntentIntegrator.QR_CODE_TYPES);
	        }
	    });
	    
	    // Button - Register
	    Button registerButton = (Button)findViewById(R.id.button_register);
	    registerButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	EditText editCode = (EditText)findViewById(R.id.edit_code);	        
	    		String code = editCode.getText().toString();

	    		// On Success, shows a toast, returns RESULT_OK and finishes; any other Error shows
	    		// a toast and the screen stays open for another try.
	    		RepositoryFactory.getRepository().checkCouponCode(code, new Repository.CouponCheckedCallback() {
					@Override
					public void couponCodeChecked(com.aldano.MobilityCard.Enums.Error error) {
	    				if (error == com.aldano.MobilityCard.Enums.Error.Success) {
	    					Toast.makeText(activity, getString(R.string.code_verified), Toast.LENGTH_LONG).show(); 
	    					
	    					Intent returnIntent = new Intent();
	    					setResult(RESULT_OK, returnIntent);     
	    					finish();
	    				}
	    				else
	    					Toast.makeText(activity, getString(R.string.code_not_verifiable), Toast.LENGTH_LONG).show(); 
					}
				});	    		
	        }
	    });
	    
	    // Button - Purchase
	    Button purchaseButton = (Button)findViewById(R.id.button_purchase);
	    purchaseButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {

	            LogHelper.log(RegisterActivity.this, "Launching purchase flow.");
				 
	            /* Empty developer payload */
	            String payload = "";
				// 10001 must match the check in onActivityResult, which forwards that request code
				// to mHelper.handleActivityResult; that call then triggers
				// mPurchaseFinishedListener.
				mHelper.launchPurchaseFlow(activity, SKU_PREMIUM, 10001, 
						mPurchaseFinishedListener, payload);				
	        }
	    });
	    
	    // Button - Restore
	    Button restoreButton = (Button)findViewById(R.id.button_restore);
	    restoreButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	
				// The restore button is made visible only by the inventory listener when a premium
				// purchase is owned; pressing it returns RESULT_OK directly.
				Toast.makeText(activity, getString(R.string.restore_successful), Toast.LENGTH_LONG).show(); 
				
				Intent returnIntent = new Intent();
				setResult(RESULT_OK, returnIntent);     
				finish();	        	
	        }
	    });
	    
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	// Returns non-null only for a scanner result; anything else falls to the else branch.
    	IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null) {
        	String code = null;
        	
            // handle scan result
        	String urlScanned = scanResult.getContents();

        	// Extract the code from url
        	if (urlScanned != null && !urlScanned.equals("")) {
        		// The code is the text after the last '='. For example, a scan of
        		// "...?id=7&c=AB12" gives "AB12". With no '=', code stays null and the scan is
        		// rejected below.
        		int positionEquals = urlScanned.lastIndexOf('=');
        		if (positionEquals > -1) {
        			code = urlScanned.substring(positionEquals + 1);
        		}
        	}

        	// Check readable code
        	if (code == null || !code.matches(this.getString(R.string.regex_code))) {
        		Toast.makeText(this, this.getString(R.string.message_code_not_readable), Toast.LENGTH_LONG).show();    
        		return;
        	}
        	
        	// Set code to text-edit
        	EditText editCode = (EditText)findViewById(R.id.edit_code);
        	// A scan only fills the field; the user still has to press Register to check the code.
        	editCode.setText(code);
        } 
        else {
            // Results with any other request code are ignored.
            if (requestCode == 10001)
                mHelper.handleActivityResult(requestCode, resultCode, data);
        }
        
    }
    
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        	// Dismissed first so that both the failure path and the success path close the
        	// progress dialog.
        	dialog.dismiss();
        	
            LogHelper.log(RegisterActivity.this, "Query inventory finished.");
            if (result.isFailure()) {
    			complain("In-App-Käufe sind nicht verfügbar.");
    			return;
            }
            
			LogHelper.log(RegisterActivity.this, "Query inventory was successful.");

			mSkuDetails = inventory.getSkuDetails(SKU_PREMIUM);
			mPurchase = inventory.getPurchase(SKU_PREMIUM);
			
			// An owned purchase takes precedence: it shows the restore views and sets the
			// application flag that InformationActivity.onResume reads. Otherwise, available SKU
			// details show the purchase views. With neither, nothing is revealed.
			if(mPurchase != null && mPurchase.getSku().equals(SKU_PREMIUM)) {
				findViewById(R.id.text_restore).setVisibility(View.VISIBLE);
				findViewById(R.id.button_restore).setVisibility(View.VISIBLE);
				
				((MobilityCardApplication)getApplication()).setPremiumPurchased(true);
			}
			else if(mSkuDetails != null) {
				findViewById(R.id.headline_purchase).setVisibility(View.VISIBLE);
				findViewById(R.id.text_purchase).setVisibility(View.VISIBLE);
				findViewById(R.id.button_purchase).setVisibility(View.VISIBLE);
			}
			
            LogHelper.log(RegisterActivity.this, "Initial inventory query finished; enabling main UI.");
        }
    };    
 
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            LogHelper.log(RegisterActivity.this, "Purchase finished: " + result + ", purchase: " + purchase);
            
            // A failed purchase and a rejected payload both end in the same alert, and the
            // activity stays open.
            if (result.isFailure()) {
    			complain("Der Kauf konnte nicht durchgeführt werden.");
    			return;
            }
            if (!verifyDeveloperPayload(purchase)) {
    			complain("Der Kauf konnte nicht durchgeführt werden.");
    			return;
            }
            
            LogHelper.log(RegisterActivity.this, "Purchase successful.");
            
            // Only the premium SKU returns RESULT_OK and finishes; any other SKU is logged as
            // successful but nothing else happens.
            if (purchase.getSku().equals(SKU_PREMIUM)) {
                LogHelper.log(RegisterActivity.this, "Purchase is premium upgrade. Congratulating user.");

            	Toast.makeText(activity, getString(R.string.purchase_successful), Toast.LENGTH_LONG).show(); 
            	
				Intent returnIntent = new Intent();
				setResult(RESULT_OK, returnIntent);     
				finish();
            }
        }
    };

    /** Accepts every purchase; the developer payload is read but not checked. */
    boolean verifyDeveloperPayload(Purchase p) {
    	String payload = p.getDeveloperPayload();
    	return true;
    }	
    
	/**
	 * Logs the message with an error marker, then shows it to the user.
	 */
	void complain(String message) {
        LogHelper.log(this, "**** Error: " + message);
        alert(message);
    }

    void alert(String message) {
        try {
	        AlertDialog.Builder bld = new AlertDialog.Builder(this);
	        bld.setMessage(message);
	        // The null listener means OK just closes the dialog.
	        bld.setNeutralButton("OK", null);
	        LogHelper.log(this, "Showing alert dialog: " + message);
	
	        bld.create().show();
        }
        catch (Exception exc) {
        	/* Failures while showing the dialog are ignored */
        }

    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home goes back, but the item is still passed to super, and super's result is returned.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
	    }

	    return super.onOptionsItemSelected(item);
	}
}
