package beldetia.jchem.ws2common.util.serializer;

import com.beldetia.connect.common.jersey.GsonJsonProvider;
import com.google.gson.Gson;

/**
 * The Gson the web service DTOs are read and written with (the same one the JSON provider uses).
 */
public class WsGsonBuilder {

    private WsGsonBuilder() {
    }

    /**
     * Sharing the provider's instance keeps DTO JSON identical here and over HTTP.
     */
    public static Gson getGson() {
        return GsonJsonProvider.getGson();
    }
}
