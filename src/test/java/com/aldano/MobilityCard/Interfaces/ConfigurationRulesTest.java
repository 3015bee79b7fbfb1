/*
 * Loads a backend configuration of services, key values and hints into the repository, then checks
 * one describe() string: which entries the app offers for the platform in effect, in which order,
 * and which key values it picks. Each start() builds a repository from what is stored and waits
 * for its first load, so a check after start() proves the state was written and not only held in
 * memory. configuration() builds the answer JSON from the service, hint and versions helpers,
 * using dates one day before and after now. q() turns its single quotes into JSON double quotes.
 */
package com.aldano.MobilityCard.Interfaces;

import com.aldano.MobilityCard.Helpers.Helper;
import com.aldano.MobilityCard.Model.AppService;
import com.aldano.MobilityCard.Model.Hint;
import com.aldano.MobilityCard.Search.DataRepository;
import com.aldano.MobilityCard.TestHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static org.junit.Assert.assertEquals;

/**
 * Which services, hints and key values the app offers (platform, build 1 of the manifest, date windows,
 * display-once), in which order, and how the configuration survives SQLite and the platform the backend sets.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationRulesTest {

    /**
     * Expected describe() heads for platforms 8 and 4. Names follow rising SortOrder, from Karte
     * (30) to Inaktiv (80). A "-" marks a service inactive for the platform, and "(Bald da)" is
     * Inaktiv's German hint. On platform 4 Genau is gone, and Abgelaufen and Probe-vorbei count as
     * active.
     */
    private static final String LITE = "8: Karte Aelter Genau Jetzt Abgelaufen- Probe Probe-vorbei- Inaktiv-(Bald da) | ";
    private static final String PREMIUM = "4: Karte Aelter Jetzt Abgelaufen Probe Probe-vorbei Inaktiv-(Bald da) | ";

    @Test
    public void validityAndOrderFollowPlatformBuildAndDate() throws Exception {
        Repository repository = start();
        repository.handleLoadConfigurationResponse(configuration());
        // Hints come out by falling SortOrder: H5 (9), H2 (5), H1 (1). Kauf resolves to its Lite
        // value on platform 8. Aktion falls to its default because its other value ended
        // yesterday. The absent key Fehlt appends as null.
        assertEquals(LITE + "H5 H2 H1 | Lite Standard null", describe(repository));

        // the backend's platform code 4 makes the device premium, also for the next start
        repository.handleLoadServicesResponse(new JSONObject(q("{'Platform':4,'Services':[]}")));
        assertEquals("AndroidPremium", repository.getPlatform());
        // On platform 4, hint 3 joins between H2 and H1 (its SortOrder is 3), and Kauf falls back
        // to its default Standard.
        String premium = PREMIUM + "H5 H2 H3 H1 | Standard Standard null";
        assertEquals(premium, describe(repository));
        repository = start();
        assertEquals(premium, describe(repository));

        repository.handleLoadServicesResponse(new JSONObject(q("{'Platform':8,'Services':[]}")));
        assertEquals("AndroidLite", repository.getPlatform());
        assertEquals(LITE + "H5 H2 H1 | Lite Standard null", describe(repository));
    }

    @Test
    public void configurationSurvivesReloadRefreshAndFailedSave() throws Exception {
        Repository repository = start();
        repository.handleLoadConfigurationResponse(configuration());
        // the home screen marks each hint it shows; only the one not shown once stays
        for (Hint hint : repository.getHints()) {
            hint.updateWasDisplayed(true, RuntimeEnvironment.getApplication());
        }
        String shown = LITE + "H2 | Lite Standard null";
        assertEquals(shown, describe(repository));

        // A restart must show the same single hint, so the displayed marks have reached the stored
        // state.
        repository = start();
        assertEquals(shown, describe(repository));

        // the backend sends the same configuration again: shown hints stay shown
        repository.handleLoadConfigurationResponse(configuration());
        assertEquals(shown, describe(repository));
        repository = start();
        assertEquals(shown, describe(repository));

        // an answer with entries that can't be stored (no display names, no texts) keeps the stored services and key
        // values; its hint without appearances is stored
        repository.handleLoadConfigurationResponse(q("{'GetServicesModel':{'Platform':8,'Services':[{'Id':1,'Name':'Neu','SortOrder':1,'Status':1}]},"
                + "'GetKeyValuesModel':{'KeyValues':[{'Key':'Kauf','Values':[{'IsDefault':true}]}]},"
                + "'GetHintsModel':{'Hints':[{'Id':7,'SortOrder':1,'Values':{'de':'H7'}}]}}"));
        // Checked after a restart, so the expected line shows what was written to storage after
        // the answer that could not be saved.
        repository = start();
        assertEquals(LITE + "H7 | Lite Standard null", describe(repository));
    }

    /** An app start on the stored state: a fresh repository, ready once its first load is done. */
    private static Repository start() throws Exception {
        final Repository repository = DataRepository.getInstance(TestHost.start());
        // Lets the test host run until isInitCompleted() reports true, so describe() reads the
        // loaded state.
        TestHost.idleUntil(repository::isInitCompleted);
        return repository;
    }

    private static String describe(Repository repository) {
        // Format: the platform number and a colon, each service, " |", each hint text, " | ", then
        // the three key values. Example: "8: Karte ... | H5 H2 H1 | Lite Standard null".
        StringBuilder text = new StringBuilder().append(repository.getPlatformInt()).append(':');
        for (AppService service : repository.getServices()) {
            text.append(' ').append(service.getLocalizedDisplayName()).append(service.isActive(repository.getPlatformInt()) ? "" : "-")
                    .append(service.getHint() == null ? "" : "(" + service.getHint() + ")");
        }
        text.append(" |");
        for (Hint hint : repository.getHints()) {
            text.append(' ').append(hint.getLocalizedTextValues().get("de"));
        }
        // StringBuilder appends a null value as the word null, which is how the missing key Fehlt
        // shows.
        return text.append(" | ").append(repository.getValueForKey("Kauf")).append(' ').append(repository.getValueForKey("Aktion"))
                .append(' ').append(repository.getValueForKey("Fehlt")).toString();
    }

    private static String configuration() {
        // One day either side of now, so past and future stay on their side of the clock however
        // long the test runs.
        String past = date(-1), future = date(1);
        String now = "{'ValidFrom':'" + past + "','ValidTo':'" + future + "'}", ended = "{'ValidTo':'" + past + "'}";
        // Of the 13 services, the Lite line lists eight, and Apple, Versteckt, Neuer, Vorbei and
        // Bald appear in neither expected line. Each replaceAll binds only to the last service()
        // or hint() string. It strips that entry's trailing comma so each array closes as valid
        // JSON.
        return q("{'GetServicesModel':{'Platform':8,'Services':["
                + service(1, "Karte", 30, 1, versions("12,1,2"))
                + service(2, "Apple", 10, 1, versions("3,1,2"))
                + service(3, "Versteckt", 20, 2, "")
                + service(4, "Neuer", 5, 1, versions("12,2,2"))
                + service(5, "Aelter", 40, 1, versions("15,1,1"))
                + service(6, "Genau", 45, 1, versions("12,2,0", "8,1,0"))
                + service(7, "Vorbei", 15, 1, ",'Availabilities':[" + ended + "]")
                + service(8, "Bald", 12, 1, ",'Availabilities':[{'ValidFrom':'" + future + "'}]")
                + service(9, "Jetzt", 50, 1, ",'Availabilities':[" + now + ",{'ValidFrom':'" + past + "'}]")
                + service(10, "Abgelaufen", 60, 3, "")
                + service(11, "Probe", 70, 1, ",'ExpiryDate':'" + future + "'")
                + service(12, "Probe-vorbei", 75, 1, ",'ExpiryDate':'" + past + "'")
                + service(13, "Inaktiv", 80, 0, ",'Hints':{'de':'Bald da','en':'Soon'}").replaceAll(",$", "")
                + "]},'GetKeyValuesModel':{'KeyValues':["
                + "{'Key':'Kauf','Values':[{'IsDefault':true,'LocalizedValues':{'de':'Standard'}},"
                + "{'IsDefault':false,'LocalizedValues':{'de':'Lite'}" + versions("8,1,2") + ",'Availabilities':[{'ValidTo':'" + future + "'}]}]},"
                + "{'Key':'Aktion','Values':[{'IsDefault':false,'LocalizedValues':{'de':'Vorbei'},'Availabilities':[" + ended + "]},"
                + "{'IsDefault':true,'LocalizedValues':{'de':'Standard'}}]}"
                + "]},'GetHintsModel':{'Hints':["
                + hint(1, true, 1, versions("12,1,2")) + hint(2, false, 5, "") + hint(3, true, 3, versions("4,1,2"))
                + hint(4, true, 4, ",'Availabilities':[" + ended + "]") + hint(5, true, 9, ",'Availabilities':[" + now + "]").replaceAll(",$", "")
                + "]}}");
    }

    /**
     * One service entry whose German display name equals its Name, with the extra fields spliced
     * in from more. It ends in a trailing comma that the caller strips from the last entry.
     */
    private static String service(int id, String name, int sortOrder, int status, String more) {
        return "{'Id':" + id + ",'Name':'" + name + "','SortOrder':" + sortOrder + ",'Status':" + status
                + ",'DisplayNames':{'de':'" + name + "'}" + more + "},";
    }

    /**
     * The hint text is "H" plus the id, so hint 5 shows as H5. Every hint built here has an OK
     * title and ShowUpon [0].
     */
    private static String hint(int id, boolean once, int sortOrder, String more) {
        return "{'Id':" + id + ",'DisplayOnce':" + once + ",'SortOrder':" + sortOrder + ",'Values':{'de':'H" + id
                + "'},'OkButtonTitles':{'de':'OK'},'ShowUpon':[0]" + more + "},";
    }

    /** AppVersions entries "platform mask,build,comparator" (0 equal, 1 at most, 2 at least). */
    private static String versions(String... entries) {
        StringBuilder text = new StringBuilder(",'AppVersions':[");
        for (String entry : entries) {
            String[] v = entry.split(",");
            text.append("{'Platform':").append(v[0]).append(",'BuildNumber':").append(v[1]).append(",'Comparator':").append(v[2]).append("},");
        }
        // Drops the comma after the last entry. For example, versions("12,1,2") gives
        // ,'AppVersions':[{'Platform':12,'BuildNumber':1,'Comparator':2}].
        return text.substring(0, text.length() - 1) + "]";
    }

    private static String date(int days) {
        // The L suffix makes the product long, so larger day counts would not overflow int.
        return Helper.getUtcDateFormat().format(new Date(System.currentTimeMillis() + days * 86400000L));
    }

    private static String q(String json) {
        // Lets the JSON be written with single quotes inside Java strings. Any apostrophe inside a
        // value would become a quote too.
        return json.replace('\'', '"');
    }
}
