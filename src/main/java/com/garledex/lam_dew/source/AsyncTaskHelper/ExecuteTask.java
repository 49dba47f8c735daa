/*
 * Runs HTTP work through HttpManager on AsyncTask background threads while offering a synchronous
 * API. Each public method creates a fresh task, starts it with execute, then blocks on get until
 * doInBackground returns. If the wait is interrupted or an exception escapes doInBackground, the
 * stack trace is printed and the method returns null, or simply returns for the void methods.
 * Tasks keep the caller's Context so HttpManager can be built with it. Only MyTaskLoginView acts
 * on its result: its onPostExecute opens the main screen, blocks the device or shows a message.
 */
package com.garledex.lam_dew.source.AsyncTaskHelper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.garledex.lam_dew.source.HttpHelper.HttpManager;
import com.garledex.lam_dew.source.Models.Login.Login;
import com.garledex.lam_dew.source.Models.User.User;
import com.garledex.lam_dew.source.UI.Principal.CprincipalActivity;

import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class ExecuteTask {

    /**
     * Fetches a JSON array via HttpManager.getData with the given context.
     */
    public JSONArray getJSONArray(String url, Context context) {
        JSONArray jsonArray;
        MyTaskArray myTask = new MyTaskArray();
        myTask.setContext(context);
        try {
            jsonArray = myTask.execute(url).get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return null;
        }
        return jsonArray;
    }

    /**
     * Same as the two-argument version but never sets a context, so HttpManager is constructed
     * with a null context.
     */
    public JSONArray getJSONArray(String url) {
        JSONArray jsonArray;
        MyTaskArray myTask = new MyTaskArray();
        try {
            jsonArray = myTask.execute(url).get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return null;
        }
        return jsonArray;
    }

    /**
     * Fetches one object through HttpManager.getDataObject; a failure here surfaces only as a null
     * return.
     */
    public JSONObject getJsonObject(String url, Context context) {
        JSONObject object;
        MyTaskObject myTask = new MyTaskObject();
        myTask.setContext(context);
        try {
            object = myTask.execute(url).get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return null;
        }
        return object;
    }


    /**
     * An exception from the login request comes back as an object whose single "error" key holds
     * the message, rather than as null. Null is still possible on interruption or if building that
     * object fails.
     */
    public JSONObject getJsonObjectLogin(String url, Context context) {
        JSONObject jsonObject;
        MyTaskLogin myTask = new MyTaskLogin();
        myTask.setContext(context);
        try {
            jsonObject = myTask.execute(url).get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return null;
        }
        return jsonObject;
    }

    /**
     * Uses the same HttpManager.getDataObjectLogin call as the login tasks but only returns the
     * object. A request exception is stored in the task's error field and yields null.
     */
    public JSONObject getJsonObjectPin(String url, Context context) {
        JSONObject jsonObject;
        MyTaskValidPin myTask = new MyTaskValidPin();
        myTask.setContext(context);
        try {
            jsonObject = myTask.execute(url).get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return null;
        }
        return jsonObject;
    }


    /**
     * Returns nothing: the outcome is handled by MyTaskLoginView.onPostExecute, which AsyncTask
     * runs on the main thread after doInBackground finishes.
     */
    public void getJsonObjectLoginView(String url, Context context) {

        MyTaskLoginView myTask = new MyTaskLoginView();
        myTask.setContext(context);

        try {
           myTask.execute(url).get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }

    }


    /**
     * Sends the User to HttpManager.authToken on a background thread and waits for its JSON reply,
     * or returns null on interruption or failure.
     */
    public JSONObject getTokenWithAuthUser(Context context, User user){
        TaskAuth taskAuth = new TaskAuth();
        taskAuth.setContext(context);
        try {
            return taskAuth.execute(user).get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Runs the query through HttpManager.executeQuery and waits for it to finish; the Boolean it
     * produces is discarded here.
     */
    public void executeQuery(String query, Context context) {
        MyTaskQuery taskQuery = new MyTaskQuery();
        taskQuery.setContext(context);
        try {
            taskQuery.execute(query).get();
        } catch (InterruptedException | ExecutionException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * The lint check is suppressed because this static task keeps a Context in a field; the same
     * applies to every task below.
     */
    @SuppressLint("StaticFieldLeak")
    private static class MyTaskQuery extends AsyncTask<String, String, Boolean> {

        private Context context;

        public void setContext(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            HttpManager manager = new HttpManager(context);
            return manager.executeQuery(strings[0]);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
        }
    }


    @SuppressLint("StaticFieldLeak")
    private static class TaskAuth extends AsyncTask<User, String, JSONObject> {

        private Context context;

        public void setContext(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(User... users) {
            return HttpManager.authToken(users[0], context);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
        }
    }



    @SuppressLint("StaticFieldLeak")
    private static class MyTaskLoginView extends AsyncTask<String, String, JSONObject> {

        private Context context;
        /**
         * Set in doInBackground when the request throws, then read in onPostExecute to take the
         * error path instead of the success path.
         */
        private String error;


        public String getError() {
            return error;
        }

        public void setError(String error) {
            this.error = error;
        }

        public void setContext(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... strings) {
            JSONObject jsonObject;
            HttpManager manager = new HttpManager(context);
            try {
                jsonObject = manager.getDataObjectLogin(strings[0]);
            } catch (Exception e) {
                setError(e.getMessage());
                jsonObject = null;
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            // A recorded error takes precedence: it goes to Login.setErrorConnection and the JSON
            // result is ignored.
            if (getError() != null){
                Login.setErrorConnection(context,getError());
            }else{
                // Null or empty responses do nothing. Otherwise the user is parsed, and one of
                // three outcomes follows: main screen, blocked device or message.
                if (jsonObject != null && jsonObject.length() > 0) {
                    try {
                        User user = User.loadUser(jsonObject, context);
                        if (user.isActive()) {
                            // The activity is started from the application context, which is not
                            // an Activity, so FLAG_ACTIVITY_NEW_TASK is required.
                            Intent principalIntent = new Intent(context.getApplicationContext(), CprincipalActivity.class);
                            context.getApplicationContext().startActivity(principalIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } else {
                            // An inactive user is either passed to Login.blockDevice when flagged
                            // as blocked, or shown the user's message in a long toast.
                            if (user.isBlock()){
                                Login.blockDevice(context.getApplicationContext(),user);
                            }else {
                                Toast.makeText(context,user.getMessage(),Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    @SuppressLint("StaticFieldLeak")
    private static class MyTaskValidPin extends AsyncTask<String, String, JSONObject> {

        private Context context;
        private String error;


        public String getError() {
            return error;
        }

        public void setError(String error) {
            this.error = error;
        }

        public void setContext(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... strings) {
            JSONObject jsonObject;
            HttpManager manager = new HttpManager(context);
            try {
                jsonObject = manager.getDataObjectLogin(strings[0]);
            } catch (Exception e) {
                setError(e.getMessage());
                jsonObject = null;
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // No result handling here; the caller of getJsonObjectPin reads the returned object
            // directly.
            super.onPostExecute(jsonObject);

        }
    }

    @SuppressLint("StaticFieldLeak")
    private static class MyTaskLogin extends AsyncTask<String, String, JSONObject> {

        private Context context;
        private String error;


        public String getError() {
            return error;
        }

        public void setError(String error) {
            this.error = error;
        }

        public void setContext(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... strings) {
            JSONObject jsonObject;
            HttpManager manager = new HttpManager(context);
            try {
                jsonObject = manager.getDataObjectLogin(strings[0]);
            } catch (Exception e) {
                // Wraps the exception message in a JSON object so the caller gets it in place of a
                // response. If even that put fails, null is returned.
                try {
                    jsonObject = new JSONObject();
                    jsonObject.put("error", e.getMessage());
                } catch (JSONException ex) {
                    jsonObject = null;
                    ex.printStackTrace();
                }
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
        }
    }


    @SuppressLint("StaticFieldLeak")
    private static class MyTaskObject extends AsyncTask<String, String, JSONObject> {

        private Context context;

        public void setContext(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... strings) {

            HttpManager manager = new HttpManager(context);
            return manager.getDataObject(strings[0]);
        }

        @Override
        protected void onPostExecute(JSONObject object) {
            super.onPostExecute(object);
        }
    }


    /**
     * Public, unlike the other task classes here; both getJSONArray overloads create one per call.
     */
    @SuppressLint("StaticFieldLeak")
    public static class MyTaskArray extends AsyncTask<String, String, JSONArray> {

        private Context context;

        public void setContext(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONArray doInBackground(String... strings) {

            HttpManager manager = new HttpManager(context);
            return manager.getData(strings[0]);
        }

        @Override
        protected void onPostExecute(JSONArray array) {
            super.onPostExecute(array);
        }
    }

}
