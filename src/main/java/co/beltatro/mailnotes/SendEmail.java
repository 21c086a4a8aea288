/*
 * Sends a plain-text email by posting a JSON body to SendGrid's v3 mail-send API through the
 * application's shared OkHttpClient. The constructor takes that client from the application
 * context. sendEmail builds nested maps for one recipient, the sender, a reply-to address, the
 * subject and one text part. It serializes them with JSONObject and enqueues the request. The
 * result arrives later through the supplied listener on OkHttp's background callback thread, so
 * callers must switch threads before touching UI.
 */
package co.beltatro.mailnotes;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class SendEmail {

    private Context context;
    private OkHttpClient okHttpClient;

    public SendEmail(Context context){
        this.context = context;
        // Throws ClassCastException if the application object is not a MyApplication.
        MyApplication myApplication = (MyApplication) context.getApplicationContext();
        okHttpClient = myApplication.getOkHttpClient();
    }

    /**
     * The listener is dereferenced in both callbacks, so a null listener fails later on the
     * background thread rather than here.
     */
    public void sendEmail(String from, String replyTo, String to, String subject, String message, final OnCompletedListener onCompletedListener){

        final MediaType JSON
                = MediaType.parse("application/json; charset=utf-8");

        // personalizations: [{to: [{"email": ...}]}], from: {"email": ..., "name": ...}, reply_to: {"email": ...}, subject: ..., content: [{"type": "text/plain", "value": ...}]

        Map<String , Object> data = new HashMap<>();
        // Only one personalization with a single recipient is built. The "to" entry is still
        // wrapped in a list so the JSON has the array the payload format expects.
        Map<String , Object> personalization = new HashMap<>();
        Map<String , Object> dataTo = new HashMap<>();
        dataTo.put("email",to);
        ArrayList<Map<String , Object>> dataToArray = new ArrayList<>();
        dataToArray.add(dataTo);
        personalization.put("to",dataToArray);

        Map<String , Object> dataFrom = new HashMap<>();
        dataFrom.put("email",from);
        // The sender display name is fixed, whatever address is passed as from.
        dataFrom.put("name","Me");
        Map<String , Object> dataReplyTo = new HashMap<>();
        dataReplyTo.put("email",replyTo);

        Map<String , Object> dataContent = new HashMap<>();
        dataContent.put("type","text/plain");
        dataContent.put("value",message);

        ArrayList<Map<String , Object>> dataContentArray = new ArrayList<>();
        dataContentArray.add(dataContent);
        ArrayList<Map<String , Object>> personalizations = new ArrayList<>();
        personalizations.add(personalization);

        data.put("personalizations", personalizations);
        data.put("from", dataFrom);
        data.put("reply_to",dataReplyTo);
        data.put("subject",subject);
        data.put("content",dataContentArray);

        RequestBody body = RequestBody.create(JSON, new JSONObject(data).toString());
        // Setting the sendgrid.url system property replaces the default endpoint.
        Request request = new Request.Builder()
                .url(System.getProperty("sendgrid.url", "https://api.sendgrid.com/v3/mail/send"))
                .header("Content-type","application/json")
                .header("Authorization","Bearer "+"YOUR_SENDGRID_API_KEY")
                .post(body)
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Connection errors, timeouts and cancellation report false; no exception reaches
                // the caller.
                onCompletedListener.completed(false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any 2xx status counts as success; the response is closed unread.
                response.close();
                onCompletedListener.completed(response.isSuccessful());
            }
        });

    }

}
