/*
 * Plain holder of a city name and two integer ids, cityId and proId.
 */
package cn.ralvitor.ewaimai.bean;

public class CityBean {
    public String cityName = "";
    
    public int cityId = 0;
    
    public int proId = 0;
}
