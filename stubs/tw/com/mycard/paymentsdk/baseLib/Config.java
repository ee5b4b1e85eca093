// Stand-in for the MyCard pay SDK's Config (not served): the result extra's key.
package tw.com.mycard.paymentsdk.baseLib;

public class Config {
    public static final String PaySDK_Result = "PaySDK_Result";
}
