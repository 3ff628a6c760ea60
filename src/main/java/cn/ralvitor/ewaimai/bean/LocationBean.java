/*
 * Holds a result state and two doubles, la and lo, starting at zero; both string conversions
 * return null.
 */
package cn.ralvitor.ewaimai.bean;

public class LocationBean extends BaseBean 
{
    public String resultState = "";
    public double la = 0;
    public double lo = 0;

    public void initInterfaceId() {
    }

	@Override
	public String beanToString() {
		return null;
	}

	@Override
	public BaseBean stringToBean(String dataStringFromCacheDatabase) {
		return null;
	}


}
