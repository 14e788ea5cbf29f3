/*
 * Looks up a currency exchange rate by trying several web sources in turn, each in its own static
 * method that returns 0 when it finds no rate. Each method puts the symbol into a URL template and
 * downloads with MoneyUtils.downloadText. It parses the reply with MoneyUtils.parseRate and
 * catches its own exceptions. fetchRateText calls the sources in a fixed order and stops at the
 * first nonzero result. It returns that rate, rounded to five decimals, as text, or "1" when no
 * source gives a positive rate. The first two sources receive the pair with "=X" appended, and the
 * rest receive it bare.
 */
package app.ui;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExchangeRateFetcher {
    /**
     * taskableCurrency is a pair code such as "EURUSD".
     */
    public static String fetchRateText(String taskableCurrency) {
        String rate = "1";
        try {
            double exrate = fetchYahooChartRate(taskableCurrency + "=X");

            // Zero means no rate, so each later source is tried only when every earlier one
            // returned 0.
            if(exrate == 0.0d) {
                exrate = fetchYahooCsvRate(taskableCurrency + "=X");
            }

            if(exrate == 0.0d) {
                exrate = fetchIexRate(taskableCurrency);
            }

            if(exrate == 0.0d) {
                exrate = fetchStooqRate(taskableCurrency);
            }

            if(exrate == 0.0d) {
                exrate = fetchAlphaVantageRate(taskableCurrency);
            }

            // A negative result also leaves the default "1".
            if (exrate > 0.0d) {
                rate = "" + MoneyUtils.round(exrate, 5);
            }
        } catch (Exception ex) {
            // Any exception that escapes a fetcher, such as the substring failure in
            // fetchAlphaVantageRate, is logged here and "1" is returned.
            ex.printStackTrace();
        }

        return rate;
    }

    public static double fetchIexRate(String taskableCurrency){
        double rate = 0.0d;
        String url = "https://cloud.iexapis.com/stable/fx/latest?token=YOUR_IEX_TOKEN&symbols=%currency%";
        url = url.replace("%currency%", taskableCurrency);
        try {
            String jsontext = MoneyUtils.downloadText(url);
            if(jsontext == null || "".equals(jsontext)){
                return 0.0d;
            } else {
                JSONArray jarr = new JSONArray(jsontext);
                // The reply is a JSON array, and only the "rate" field of its first element is
                // read.
                if(jarr.length() == 0) return 0;
                JSONObject js = jarr.getJSONObject(0);
                rate = MoneyUtils.parseRate(js.getString("rate"));
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return rate;
    }

    public static double fetchYahooChartRate(String taskableCurrency){
        double rate = 0.0d;
        String url = "https://query1.finance.yahoo.com/v7/finance/chart/%currency%?range=5d&interval=1d&indicators=quote&includeTimestamps=true";
        url = url.replace("%currency%", taskableCurrency);
        try {
            String jsontext = MoneyUtils.downloadText(url);
            if(jsontext == null || "".equals(jsontext)){
                return 0.0d;
            } else {
                JSONObject jobj = new JSONObject(jsontext);
                if(!jobj.has("chart")){
                    return 0.0d;
                }
                // The error field is compared as text, so only a JSON null, which prints as
                // "null", counts as no error.
                boolean hasError = jobj.getJSONObject("chart").get("error").toString().equals("null") ? false : true;
                if(hasError) return 0.0d;

                if(jobj.getJSONObject("chart") == null || !jobj.getJSONObject("chart").has("result")) return 0.0d;
                JSONArray jarr = jobj.getJSONObject("chart").getJSONArray("result");
                // Only a result array with exactly one element is used; any other length leaves
                // the rate at 0.
                if(jarr != null && jarr.length() == 1){
                    JSONObject js = jarr.getJSONObject(0);
                    if(!js.has("meta")) return 0.0d;
                    JSONObject metajs = js.getJSONObject("meta");
                    rate = MoneyUtils.parseRate(metajs.getString("regularMarketPrice"));
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

        return rate;
    }

    public static double fetchAlphaVantageRate(String taskableCurrency) {
        double rate = 0.0d;
        // "EURUSD=X" becomes "EURUSD", giving EUR as from_currency and USD as to_currency. A pair
        // shorter than three characters throws here, outside the try block.
        String currency = taskableCurrency.replace("=X", "");
        String from_currency = currency.substring(0, 3);
        String to_currency = currency.substring(3);
        String url = "https://www.alphavantage.co/query?function=CURRENCY_EXCHANGE_RATE&from_currency=XXX&to_currency=YYY&apikey=YOUR_API_KEY";
        url = url.replace("XXX", from_currency).replace("YYY", to_currency);
        try{
            String jsonout = MoneyUtils.downloadText(url);
            if(jsonout == null || "".equals(jsonout)){
                return 0.0d;
            }
            JSONObject jobj = new JSONObject(jsonout);
            if(!jobj.has("Realtime Currency Exchange Rate")){
                return 0.0d;
            }
            JSONObject resultjs = jobj.getJSONObject("Realtime Currency Exchange Rate");
            // Both the outer object and its rate field must be present, otherwise 0 is returned.
            if(!resultjs.has("5. Exchange Rate")){
                return 0.0d;
            }
            rate = MoneyUtils.parseRate(resultjs.getString("5. Exchange Rate"));
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return rate;
    }

    public static double fetchStooqRate(String taskableCurrency){
        double rate = 0.0d;
        String url = "https://stooq.com/q/l/?f=c&e=csv&s=%currency%";
        //EURUSD
        url = url.replace("%currency%", taskableCurrency);
        try{
            String ratetext = MoneyUtils.downloadText(url);
            // The whole response body goes to parseRate without a null or empty check. Anything
            // thrown is caught and leaves the rate at 0.
            rate = MoneyUtils.parseRate(ratetext);

        }catch (Exception ex){
            ex.printStackTrace();
        }

        return rate;
    }

    public static double fetchYahooCsvRate(String taskableCurrency){
        String url = "https://query1.finance.yahoo.com/v7/finance/download/%currency%?period1=fromTime&period2=toTime&interval=1d&events=history";
        double rate = 0.0d;
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long toTime = calendar.getTimeInMillis() / 1000;
        // fromTime and toTime both take the same current UTC time in seconds.
        long fromTime = calendar.getTimeInMillis() / 1000;
        url = url.replace("fromTime", "" + fromTime).replace("toTime", "" + toTime);
        url = url.replace("%currency%", taskableCurrency);
        try {
            String ratetext = MoneyUtils.downloadText(url);
            // At least two lines are required, and the fifth comma-separated field of the last
            // line is parsed. A null download throws here and is caught, returning 0.
            String[] rateinfo = ratetext.split("\n");
            if(rateinfo.length > 1){
                String[] data = rateinfo[rateinfo.length - 1].split(",");
                rate = MoneyUtils.parseRate(data[4]);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rate;
    }

}
