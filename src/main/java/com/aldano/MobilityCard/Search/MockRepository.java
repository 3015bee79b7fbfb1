/*
 * Repository that answers from bundled raw resources and fixed results instead of remote calls.
 * One instance is kept in a static field; the first getInstance call fixes its context and
 * callback, and later arguments are ignored. Configuration and search data are read line by line
 * from raw files. Coupon checks, resource requests and floating car data uploads report
 * Error.Success and do nothing else, while Inrix parameters and trips are delegated to
 * DataRepository.
 */
package com.aldano.MobilityCard.Search;

import android.content.Context;
import android.location.Location;

import com.aldano.MobilityCard.Enums.Error;
import com.aldano.MobilityCard.Helpers.Helper;
import com.aldano.MobilityCard.Interfaces.ConfigurationCallback;
import com.aldano.MobilityCard.Interfaces.FloatingCarDataCallback;
import com.aldano.MobilityCard.Interfaces.Repository;
import com.aldano.MobilityCard.Model.InrixParameters;
import com.aldano.MobilityCard.Model.ProvisioningCounter;
import com.aldano.MobilityCard.Model.Trip;
import com.aldano.MobilityCard.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.xml.sax.SAXException;

public class MockRepository extends Repository
{
	private static final long serialVersionUID = 1260782511378651520L;
	
	private static MockRepository instance = null;
    
    private MockRepository(Context context, RepositoryCallback callback)
    {
        super(context, callback);
    }
    
    public static MockRepository getInstance(Context context)
    {
    	return getInstance(context, null);
    }
    
    public static MockRepository getInstance(Context context, RepositoryCallback callback)
    {
    	if(instance==null)
    	{
    		instance = new MockRepository(context, callback);
    	}
    	
    	return instance;
    }
    
    @Override
    public InrixParameters getInrixParameters()
    {
    	DataRepository dataRepository = DataRepository.getInstance(mContext);
        return dataRepository.getInrixParameters();
    }
    
    @Override
	public void loadConfiguration(ConfigurationCallback callback, boolean forceLoading)
    {
    	// forceLoading is ignored; the same bundled configuration is read on every call.
    	StringBuilder result = new StringBuilder();
        InputStream rawStream = mContext.getResources().openRawResource(R.raw.mockgetconfiguration);
        
        String row = "";
        // Lines are joined without separators, so the file must still parse as one line; a read
        // failure keeps whatever was read before it.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(rawStream)))
		{
			row = reader.readLine();
			
			while (row != null)
			{
			    result.append(row);
			    row = reader.readLine();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
        
        // A JSONException is dropped and the callback still receives Success, so a malformed mock
        // file shows up only as missing configuration.
        try { handleLoadConfigurationResponse(result.toString()); } catch(JSONException e) {}
        callback.configurationResult(Error.Success);
	}
    
    @Override
    public void checkCouponCode(String code, CouponCheckedCallback callback)
    {
    	// Every code is accepted; the code is not inspected.
    	callback.couponCodeChecked(Error.Success);
    }
    
    @Override
    public Trip getTrip()
    {
    	DataRepository dataRepository = DataRepository.getInstance(mContext);
        return dataRepository.getTrip();
    }
    
    @Override
	protected void getResource(String resource, ResourceReceivedCallback callback)
    {
		// Whatever resource is requested, the same fixed text comes back with Success.
		callback.resourceReceived("Mock-Nutzungsbedingungen", Error.Success);
	}
    
	@Override
	protected String search(String _uri, Helper.SearchType searchType, Helper.FormatType format)
			throws IOException, ParserConfigurationException, SAXException
	{
        StringBuilder result = new StringBuilder();
        InputStream rawStream = null;
        // Only Dealer, FuelStation and ParkingLot have a resource, and the URI and format are
        // ignored. Any other type leaves rawStream null, so constructing the reader throws.
        if (searchType.equals(Helper.SearchType.Dealer))
        {
        	rawStream = mContext.getResources().openRawResource(R.raw.mockdealers);
        }
        else if (searchType.equals(Helper.SearchType.FuelStation))
        {
        	rawStream = mContext.getResources().openRawResource(R.raw.mockfuelstations);
        }
        else if (searchType.equals(Helper.SearchType.ParkingLot))
        {
        	rawStream = mContext.getResources().openRawResource(R.raw.mockparkinglots);
        }
        String row = "";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(rawStream)))
		{
			row = reader.readLine();
			
			while (row != null)
			{
			    result.append(row);
			    row = reader.readLine();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		// The whole file comes back as one string with its line breaks removed.
		return result.toString();
	}

	@Override
	public void transferFloatingCarData(ArrayList<Location> locations, FloatingCarDataCallback callback)
	{
		// The locations are not sent or stored; only success is reported.
		callback.floatingCarDataResult(Error.Success);
	}
	
	@Override
	protected void transferProvisioning(ArrayList<ProvisioningCounter> counters)
	{
		// Marks the counters as transferred locally without sending them anywhere.
		ProvisioningCounter.setCountersTransferred(counters, mContext);
	}
}
