/*
 * Plain holder for one displayed weather row. FetchData fills it through the setters, and
 * Weather's adapter reads the package-private fields directly. Measurements stay as the strings
 * taken from the JSON.
 */
package at.jst.fireyak.weather;

public class WeatherData {
    String city = null;
    /**
     * Time of day as HH:mm in GMT+1, already formatted by FetchData.
     */
    String datatime = null;
    /**
     * Epoch milliseconds of the row, from the API's dt seconds times 1000.
     */
    long datadate = 0;
    String temp = null;
    String weatherdescription = null;
    String windspeed = null;
    /**
     * German compass name from FetchData.headingToString, not degrees.
     */
    String winddeg = null;
    String pressure = null;
    String humidity = null;
    /**
     * OpenWeatherMap condition code; 0 when unset, which weather_icon maps to an empty glyph.
     */
    int weatherid = 0;

    public WeatherData() {
    }

    public WeatherData(String city, String datatime, long datadate, String temp, String weatherdescription, String windspeed, String winddeg, String pressure, String humidity, int weatherid) {
        this.city = city;
        this.datatime = datatime;
        this.datadate = datadate;
        this.temp = temp;
        this.weatherdescription = weatherdescription;
        this.windspeed = windspeed;
        this.winddeg = winddeg;
        this.pressure = pressure;
        this.humidity = humidity;
        this.weatherid = weatherid;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setDatatime(String datatime) {
        this.datatime = datatime;
    }

    public void setDatadate(long datadate) {
        this.datadate = datadate;
    }

    public void setTemp(String temp) {
        this.temp = temp;
    }

    public void setWeatherdescription(String weatherdescription) {
        this.weatherdescription = weatherdescription;
    }

    public void setWindspeed(String windspeed) {
        this.windspeed = windspeed;
    }

    public void setWinddeg(String winddeg) {
        this.winddeg = winddeg;
    }

    public void setPressure(String pressure) {
        this.pressure = pressure;
    }

    public void setHumidity(String humidity) {
        this.humidity = humidity;
    }

    public void setWeatherid(int weatherid) {
        this.weatherid = weatherid;
    }

    public String getCity() {
        return city;
    }

    public String getDatatime() {
        return datatime;
    }

    public long getDatadate() {
        return datadate;
    }

    public String getTemp() {
        return temp;
    }

    public String getWeatherdescription() {
        return weatherdescription;
    }

    public String getWindspeed() {
        return windspeed;
    }

    public String getWinddeg() {
        return winddeg;
    }

    public String getPressure() {
        return pressure;
    }

    public String getHumidity() {
        return humidity;
    }

    public int getWeatherid() {
        return weatherid;
    }
}
