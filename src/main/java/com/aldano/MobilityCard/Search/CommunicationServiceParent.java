/*
 * Base for search services: a subclass gets a raw response string through search and turns it into
 * Result objects with its own parse. The constructor keeps the Context in ctx, but search uses the
 * Context passed to it, not the field.
 */
package com.aldano.MobilityCard.Search;

import android.content.Context;

import com.aldano.MobilityCard.Exceptions.CommunicationException;
import com.aldano.MobilityCard.Exceptions.NoResultsException;
import com.aldano.MobilityCard.Helpers.Environment;
import com.aldano.MobilityCard.Helpers.Helper;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public abstract class CommunicationServiceParent
{
    protected final Context ctx;

    protected CommunicationServiceParent(Context context)
    {
        ctx = context;
    }

    protected String search(Context ctx, String uri, Helper.SearchType searchType, Helper.FormatType format) throws IOException, ParserConfigurationException, SAXException
    {
        // the offline repository answers from its bundled files, as RepositoryFactory chooses it
        if (Environment.isMockRepository())
            return MockRepository.getInstance(ctx).search(uri, searchType, format);

        // Otherwise the shared DataRepository singleton does the HTTP request; whichever Context
        // first creates it is the one it keeps.
        DataRepository repo = DataRepository.getInstance(ctx);

        return repo.search(uri, searchType, format);
    }

    public abstract ArrayList<Result> parse(String response) throws NoResultsException, CommunicationException;
}
