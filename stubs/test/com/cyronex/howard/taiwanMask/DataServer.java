// Stand-in for the two outside data servers, which can't be reached here: serves the mask CSV and
// the notes feed from stubs/data/ on this machine, read anew for every request.
package com.cyronex.howard.taiwanMask;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class DataServer {

    public static MockWebServer start() throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String file = "/resource/mask/maskdata.csv".equals(request.getPath()) ? "maskdata.csv"
                        : "/json/points.json".equals(request.getPath()) ? "points.json" : null;
                try {
                    if (file != null)
                        return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(Paths.get("stubs/data", file))));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        return server;
    }
}
