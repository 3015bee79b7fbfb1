/*
 * Holds one process-wide Repository and hands it out through getRepository, which returns null
 * until registerRepository(Context) has run. Environment.isMockRepository() picks the mock or the
 * data implementation. A second registration throws in the private overload, and the public entry
 * catches that and prints the trace, so the first repository stays in place.
 */
package com.aldano.MobilityCard.Factories;

import android.content.Context;

import com.aldano.MobilityCard.Helpers.Environment;
import com.aldano.MobilityCard.Interfaces.Repository;
import com.aldano.MobilityCard.Search.DataRepository;
import com.aldano.MobilityCard.Search.MockRepository;

public class RepositoryFactory {
    private static Repository mRepository = null;

    private RepositoryFactory() {}

    public static void registerRepository(Context context) {
        try {
            if (Environment.isMockRepository()) {
                registerRepository(MockRepository.getInstance(context));
            }else {
                registerRepository(DataRepository.getInstance(context));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void registerRepository(Repository repository) throws Exception {
        if (mRepository != null)
            throw new Exception("Repository already registered!");

        mRepository = repository;
    }

    public static Repository getRepository() {
        return mRepository;
    }
}
