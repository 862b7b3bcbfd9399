/*
 * Bridges a Cordova web layer to card and scan payment on a POS terminal. execute checks the
 * device brand, reads the first argument as a JSON object and, by action name, either starts one
 * of three external payment activities with an explicit Intent or runs a trade through
 * CashboxProxy. Each request overwrites the shared callbackContext field, and every outcome (an
 * activity result arriving in onActivityResult, an SDK trade callback or a launch error) is
 * reported through whichever context was stored last. The three request codes let onActivityResult
 * tell the external apps apart, and the CashboxProxy path initialises its config through
 * initIboxData before each trade.
 */
package com.jalbebex.pos;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.Log;

import com.torderel.cashbox.minisdk.CashboxProxy;
import com.torderel.cashbox.minisdk.PayType;
import com.torderel.cashbox.minisdk.SignType;
import com.torderel.cashbox.minisdk.callback.IAuthCallback;
import com.torderel.cashbox.minisdk.callback.ITradeCallback;
import com.torderel.cashbox.minisdk.exception.ConfigErrorException;
import com.torderel.cashbox.minisdk.model.Config;
import com.torderel.cashbox.minisdk.model.ErrorMsg;
import com.torderel.cashbox.minisdk.model.ParcelableBitmap;
import com.torderel.cashbox.minisdk.model.ParcelableMap;
import com.torderel.cashbox.minisdk.model.PrintPreference;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova creates this plugin, calls execute for each JavaScript call and calls onActivityResult
 * when an activity started through cordova.startActivityForResult finishes.
 */
public class PosPayment extends CordovaPlugin {
    protected static final String LOG_TAG = "PosPayment";
    /**
     * Request code for the activity launched by payAction. The three codes differ so that
     * onActivityResult can send each result to the branch that reads that app's extras.
     */
    public  static final int REQUEST_CODE = 195543261;
    /**
     * Request code for the activity launched by payActionForFuyou.
     */
    public  static final int REQUEST_CODE_FUYOU = 195543260;
    /**
     * Request code for the activity launched by the payActionForShengPay branch of execute.
     */
    public  static final int REQUEST_CODE_SHENGPAY = 195543262;
    /**
     * Callback of the most recent execute call. The thread-pool runnables, the SDK callbacks and
     * onActivityResult all read this field only when they finish, so a second call made before the
     * first finishes also receives the first call's result.
     */
    private CallbackContext callbackContext;
    private JSONArray requestArgs;

    //艾博打印控制类
    private PrintPreference printPreference;

    /**
     * Builds a fresh PrintPreference, installs a new static Config.config carrying the app code,
     * that preference and the merchant number, then asks CashboxProxy to initialise with it. The
     * outcome arrives on authCallback, which only logs it. A ConfigErrorException is printed and
     * not sent to the JavaScript side, so execute still goes on to trade.
     */
    public void initIboxData(String appCode,String merchantNo,String merchantName){
        printPreference = new PrintPreference();
        //是否使用艾博打印功能
        printPreference.setDisplayTordeRelSaleSlip(0);
        // The merchant name is also used as the print order title.
        printPreference.setOrderTitle(merchantName);
        Config.config = new Config(appCode, printPreference);
        Config.config.setIboxMchtNo(merchantNo);
        //初始化配置
        try {
            CashboxProxy.getInstance(cordova.getActivity()).initAppInfo(Config.config, authCallback);
        } catch (ConfigErrorException e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the authorisation result of initAppInfo. Both outcomes are only logged, so nothing
     * reaches callbackContext from here.
     */
    IAuthCallback authCallback = new IAuthCallback() {
        @Override
        public void onAuthSuccess() {
            //授权成功回调
            Log.d(LOG_TAG, "authSuccess");
        }

        @Override
        public void onAuthFail(ErrorMsg errorMsg) {
            //授权失败回调
            Log.d(LOG_TAG, "签到失败:" + errorMsg.getErrorCode() + " ," + errorMsg.getErrorMsg());
        }
    };

    /**
     * Returns true on every path, so Cordova never treats an action as unknown. An action name not
     * matched below, on an accepted device, returns without calling the callback.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        this.requestArgs = args;
        // The comparison is exact and case-sensitive, so "LANDI" passes but "landi" falls through
        // to the -999 error at the end.
        String brand = SystemProperties.get("ro.product.brand");
        if(brand.equals("LANDI") || brand.equals("alps") || brand.equals("SUNMI")) {
            JSONObject source = null;
            // An empty args array, or a first element that is not an object, ends here with a
            // plain string error rather than the JSON error object used elsewhere.
            try {
                source = args.getJSONObject(0);
            } catch (JSONException e) {
                callbackContext.error("参数格式错误");
                return true;
            }
            if (action.equals("payAction")) {
                // appid and type_code are read with getString outside any try, so a request
                // missing either throws JSONException out of execute. The other fields fall back
                // to "", or to "0" for amount.
                payAction(
                    source.getString("appid"),
                    source.getString("type_code"),
                    source.has("order_no") ? source.getString("order_no") : "",
                    source.has("amount") ? source.getString("amount") : "0",
                    source.has("print_info") ? source.getString("print_info") : "",
                    source.has("remark") ? source.getString("remark") : ""
                );
            } else if(action.equals("payActionForFuyou")) {
                // type_code is required here as well; amount defaults to "0" when absent.
                String type_code = source.getString("type_code");
                String amount = source.has("amount") ? source.getString("amount") : "0";
                payActionForFuyou(
                    type_code,
                    source.has("order_no") ? source.getString("order_no") : "",
                    source.has("traceNo") ? source.getString("traceNo") : "",
                    amount,
                    source.has("print_info") ? source.getString("print_info") : "",
                    source.has("remark") ? source.getString("remark") : ""
                );
            } else if(action.equals("payActionForIBox")) {
                //艾博
                /**
                 * {
                 * 		pay_type:""		//支付类型，card刷卡；scan扫码
                 * 		amount: ""		//金额
                 * 		order_no:"",	//支付订单号
                 *
                 * 		comName:"",     //商户名
                 * 		userName:"",    //操作员编号
                 * 		mAppCode:"",    //艾博提供的appcode
                 * 		mMerchantNo:"", //艾博商户号
                 * 		sign:"",     	//签名
                 * 		transactionId:"",  	//交易流水号
                 * 		orderTime:"",       //下单日期
                 * 		callbackUrl:""      //后台回调地址
                 * }
                 */
                String order_no = source.has("order_no") ? source.getString("order_no") : "";
                String pay_type = source.has("pay_type") ? source.getString("pay_type") : "";
                String comName = source.has("comName") ? source.getString("comName") : "";
                String userName = source.has("userName") ? source.getString("userName") : "";
                String amount = source.has("amount") ? source.getString("amount") : "0";
                String mAppCode =  source.has("mAppCode") ? source.getString("mAppCode") : "";
                String mMerchantNo = source.has("mMerchantNo") ? source.getString("mMerchantNo") : "";
                String sign = source.has("sign") ? source.getString("sign") : "";
                String transactionId =  source.has("transactionId") ? source.getString("transactionId") : "";
                String orderTime =  source.has("orderTime") ? source.getString("orderTime") : "";
                String callbackUrl =  source.has("callbackUrl") ? source.getString("callbackUrl") : "";

                // Must run before the printPreference setters below, because it replaces
                // printPreference with a new object on every request. Setting fields first would
                // change the previous request's object, or hit null on the first call.
                initIboxData(mAppCode,mMerchantNo,comName);

                printPreference.setMerchantName(comName);
                printPreference.setOperatorNo(userName);

                // Any pay_type other than "card" or "scan", including the empty default, keeps
                // TYPE_CARD. For example "scan" maps to TYPE_ALI_WEI_PAY_SCAN, while "Card" stays
                // TYPE_CARD.
                PayType payType = PayType.TYPE_CARD;
                if (pay_type.equals("card")) {
                    payType = PayType.TYPE_CARD;
                } else if(pay_type.equals("scan")){
                    payType = PayType.TYPE_ALI_WEI_PAY_SCAN;
                }

                payActionForIBox(
                        order_no,
                        payType,
                        amount,
                        sign,
                        transactionId,
                        orderTime,
                        callbackUrl
                );
            } else if(action.equals("payActionForShengPay")) {//盛付通
                // This branch builds and starts the activity on the calling thread, not on the
                // thread pool used by payAction and payActionForFuyou.
                Intent intent = new Intent();
                String order_no = source.has("order_no") ? source.getString("order_no") : "";
                String amount = source.has("amount") ? source.getString("amount") : "0";
                String type_code = source.has("type_code") ? source.getString("type_code") : "";
                // With type_code "银行卡结算" only transName "4" and barcodeType "0" are sent, with no
                // order number, amount or appId. Any other value, including the empty default,
                // sends the order number, the package name as appId and the amount.
                if (type_code.equals("银行卡结算")) {//不需要传参
                    intent.putExtra("transName", "4");
                    intent.putExtra("barcodeType","0");
                } else {
                    intent.putExtra("orderNoSFT", order_no);
                    // A caller-supplied transName is passed through without any barcodeType;
                    // without one, transName "0" and barcodeType "0" are sent.
                    if (source.has("transName")) {
                        intent.putExtra("transName", source.getString("transName"));
                    }else {
                        intent.putExtra("transName", "0");
                        intent.putExtra("barcodeType","0");
                    }
                    intent.putExtra("appId", cordova.getActivity().getPackageName());
                    // The amount string goes through StringUtil.toFenByYuan and then
                    // StringUtil.getAmount before it is sent.
                    intent.putExtra("amount", StringUtil.getAmount(StringUtil.toFenByYuan(amount)));
                }
                // The explicit component limits delivery to that package's activity; its result
                // comes back under REQUEST_CODE_SHENGPAY.
                intent.setComponent(new ComponentName("com.shengpay.smartpos.shengpaysdk", "com.shengpay.smartpos.shengpaysdk.activity.MainActivity"));
                cordova.startActivityForResult(this, intent, REQUEST_CODE_SHENGPAY);
            }
            return true;
        }
        // Reached on any device whose brand is not listed. The error object has the same msg_tp
        // "-999" and reason shape as the launch-failure handlers, so the JavaScript side can treat
        // both alike.
        JSONObject err = new JSONObject();
        try {
            err.put("msg_tp", "-999");
            err.put("reason", "请在Pos收银机上操作");
        } catch (JSONException e) {
            Log.d(LOG_TAG, e.getMessage());
        }
        callbackContext.error(err);
        return true;
    }
    /**
     * Builds a Bundle of fixed transaction fields plus the caller's values and launches the
     * external payment activity from Cordova's thread pool. The result is handled under
     * REQUEST_CODE in onActivityResult, and a launch failure of any kind is reported as the same
     * -999 JSON error.
     */
    private void payAction(final String appid, final String type_code, final String order_no, final String amount, final String print_info, final String remark) {
        // Captured because inside the Runnable this refers to the anonymous class, while
        // startActivityForResult needs the plugin itself to route the result back to
        // onActivityResult.
        final PosPayment that = this;
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ComponentName componetName = new ComponentName(
                        "com.lkl.cloudpos.payment",
                        "com.lkl.cloudpos.payment.activity.MainMenuActivity"
                    );
                    Intent intent = new Intent();
                    intent.setComponent(componetName);// 设置包名和类名
                    Bundle bundle = new Bundle();//bundle对象用来设置要传递的参数，以键值对的形式传递

                    // msg_tp, pay_tp and proc_tp are the same for every request; only proc_cd
                    // varies, taking the caller's type_code.
                    bundle.putString("msg_tp", "0200");           // 交易类型
                    bundle.putString("pay_tp", "0");            // 支付渠道
                    bundle.putString("proc_tp", "00");          // 处理码

                    bundle.putString("adddataword", remark);    // 备注
                    
                    bundle.putString("return_type", "1");       // 返回类型

                    bundle.putString("proc_cd", type_code);     // 交易码
                    // amt is added only for type_code "000000". For instance "000000" with amount
                    // "12.50" sends amt "12.50", while any other code sends no amount, not even
                    // the "0" default.
                    if(type_code.equals("000000")){
                        bundle.putString("amt", amount);        // 金额
                    }

                    bundle.putString("order_no",order_no);      //订单号
                    bundle.putString("print_info",print_info);  //打印信息
                    bundle.putString("appid", appid);

                    // time_stamp is local time as 14 digits, year first down to seconds. A new
                    // SimpleDateFormat is made on each run, so no instance is shared between pool
                    // threads.
                    SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
                    bundle.putString("time_stamp", df.format(new Date()));

                    intent.putExtras(bundle);

                    cordova.startActivityForResult(that, intent, REQUEST_CODE);
                } catch (ActivityNotFoundException e) {
                    Log.e(LOG_TAG, e.toString());
                    JSONObject err = new JSONObject();
                    try {
                        err.put("msg_tp", "-999");
                        err.put("reason", "请在Pos收银机上操作");
                    } catch (JSONException e1) {
                        Log.d(LOG_TAG, e1.getMessage());
                    }
                    callbackContext.error(err);
                } catch (Exception e) {
                    Log.e(LOG_TAG, e.toString());
                    JSONObject err = new JSONObject();
                    try {
                        err.put("msg_tp", "-999");
                        err.put("reason", "请在Pos收银机上操作");
                    } catch (JSONException e1) {
                        Log.d(LOG_TAG, e1.getMessage());
                    }
                    callbackContext.error(err);
                }

            }
        });
    }

    /**
     * Same flow as payAction for a second external app, except that the extras depend on
     * type_code. Each matched branch passes type_code unchanged as transName, and an unmatched
     * type_code still launches the activity with no extras. The result arrives under
     * REQUEST_CODE_FUYOU.
     */
    private void payActionForFuyou(final String type_code, final String order_no, final String traceNo, final String amount, final String print_info, final String remark) {
        final PosPayment that = this;
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ComponentName componetName = new ComponentName(
                            "com.fuyousf.android.fuious",
                            "com.fuyousf.android.fuious.MainActivity"
                    );
                    Intent intent = new Intent();
                    intent.setComponent(componetName);// 设置包名和类名

                    // "消费" sends the amount and order number; "消费撤销" sends the same plus traceNo
                    // as oldTrace.
                    if (type_code.equals("消费")) {
                        intent.putExtra("amount",  FieldTypeUtil.makeFieldAmount(amount));
                        intent.putExtra("transName", type_code);//消费
                        intent.putExtra("orderNumber", order_no);
                    } else if (type_code.equals("消费撤销")) {
                        intent.putExtra("amount",  FieldTypeUtil.makeFieldAmount(amount));
                        intent.putExtra("transName", type_code);//消费撤销
                        intent.putExtra("orderNumber", order_no);
                        intent.putExtra("oldTrace", traceNo);
                        // isManagePwd is sent as the string "false", not as a boolean extra.
                        intent.putExtra("isManagePwd", "false");
                    } else if (type_code.equals("打印任意一笔")) {
                        intent.putExtra("transName", type_code);//打印任意一笔
                        intent.putExtra("orderNumber", order_no);
                        intent.putExtra("oldTrace", traceNo);
                    } else if (type_code.equals("微信银行卡结算")) {
                        intent.putExtra("transName", type_code);//微信银行卡结算
                        intent.putExtra("isPrintSettleTicket", "true");
                    } else if (type_code.equals("系统管理")) {
                        intent.putExtra("transName", type_code);//系统管理
                    }
                    cordova.startActivityForResult(that, intent, REQUEST_CODE_FUYOU);
                } catch (ActivityNotFoundException e) {
                    Log.e(LOG_TAG, e.toString());
                    JSONObject err = new JSONObject();
                    try {
                        err.put("msg_tp", "-999");
                        err.put("reason", "请在Pos收银机上操作");
                    } catch (JSONException e1) {
                        Log.d(LOG_TAG, e1.getMessage());
                    }
                    callbackContext.error(err);
                } catch (Exception e) {
                    Log.e(LOG_TAG, e.toString());
                    JSONObject err = new JSONObject();
                    try {
                        err.put("msg_tp", "-999");
                        err.put("reason", "请在Pos收银机上操作");
                    } catch (JSONException e1) {
                        Log.d(LOG_TAG, e1.getMessage());
                    }
                    callbackContext.error(err);
                }

            }
        });
    }

    /**
     * 艾博科技支付sdk支付
     */
    private void payActionForIBox(String orderCode,PayType payType,String amount, String sign, String transactionId, String orderTime, String callbackUrl) {
        // A ConfigErrorException from startTrading is printed and sent to the caller as an error
        // with its message.
        try {
            //附加参数
            ParcelableMap mApiParamMap = new ParcelableMap();
            // The transaction id, order time and callback URL travel in this extra map;
            // transactionId is also passed positionally to startTrading.
            mApiParamMap.put("transactionId", transactionId);
            mApiParamMap.put("orderTime", orderTime);
            mApiParamMap.put("callbackUrl", callbackUrl);

            // The signature type is fixed, so the caller-supplied sign is always labelled as MD5.
            SignType signType = SignType.TYPE_MD5;

            CashboxProxy.getInstance(cordova.getActivity()).startTrading(
                    payType,    //支付类型
                    amount,     //支付金额
                    orderCode,  //商户单号
                    transactionId, //合作商户流水号
                    signType,  //签名类型
                    sign,   //签名
                    mApiParamMap,
                    new ITradeCallback() {
                        // Reports success with cancelled false and the SDK's cbTradeNo as
                        // refernumber. If cbTradeNo yields null, JSONObject.put leaves refernumber
                        // out of the result.
                        @Override
                        public void onTradeSuccess(ParcelableMap resultMap) {
                            Log.d(LOG_TAG, "交易成功");
                            String ibox_trade_no;
                            JSONObject param = new JSONObject();
                            try {
                                //IBox返回的流水号
                                ibox_trade_no = resultMap.get("cbTradeNo");
                                param.put("cancelled", false);
                                param.put("refernumber", ibox_trade_no);
                            } catch (JSONException e) {
                                Log.d(LOG_TAG, "This should never happen");
                            }
                            callbackContext.success(param);
                        }

                        // The signed variant gives the caller the same result; the signature
                        // bitmap is not passed on.
                        @Override
                        public void onTradeSuccessWithSign(ParcelableMap parcelableMap, ParcelableBitmap parcelableBitmap) {
                            Log.d(LOG_TAG, "交易成功");
                            String ibox_trade_no;
                            JSONObject param = new JSONObject();
                            try {
                                //IBox返回的流水号
                                ibox_trade_no = parcelableMap.get("cbTradeNo");
                                param.put("cancelled", false);
                                param.put("refernumber", ibox_trade_no);
                            } catch (JSONException e) {
                                Log.d(LOG_TAG, "This should never happen");
                            }
                            callbackContext.success(param);
                        }
                        // A failed trade is still delivered through success, with cancelled true.
                        // The SDK's error code and message are only logged, so the JavaScript side
                        // sees a failure the same way as a cancel.
                        @Override
                        public void onTradeFail(ErrorMsg errorMsg) {
                            Log.e(LOG_TAG, errorMsg.getErrorMsg()+"["+errorMsg.getErrorCode()+"]");
                            JSONObject param = new JSONObject();
                            try {
                                param.put("cancelled", true);
                            } catch (JSONException e) {
                                Log.d(LOG_TAG, "This should never happen");
                            }
                            callbackContext.success(param);
                        }
                    });
        } catch (ConfigErrorException e) {
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
    }

    /**
     * Sends a finished activity to one of three readers of its extras by request code. Results go
     * out only while callbackContext is set, and the second and third branches also need non-null
     * data. Result codes other than RESULT_OK, RESULT_CANCELED and -2 send nothing back, and the
     * third branch has no -2 case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_CODE && callbackContext != null) {
            // A REQUEST_CODE result without data (the user backed out) is read as one without
            // extras. With data, its extras must be non-null, because they are read here without
            // a check.
            if (data == null) {
                data = new Intent().putExtras(new Bundle());
            }
            String msg_tp = data.getExtras().getString("msg_tp");         //返回码
            String refernumber = data.getExtras().getString("refernumber");//系统参考号
            String order_no = data.getExtras().getString("order_no");     //订单号
            String batchbillno = data.getExtras().getString("batchbillno");//批次票号
            String reason = data.getExtras().getString("reason");         //返回原因
            String time_stamp = data.getExtras().getString("time_stamp"); //返回时间
            String adddataword = data.getExtras().getString("adddataword"); //备注
            // RESULT_OK reports the transaction fields through success, with time_stamp renamed to
            // time.
            if(resultCode == Activity.RESULT_OK) {
                String txndetail = data.getExtras().getString("txndetail"); //交易详情

                JSONObject param = new JSONObject();
                try {
                    param.put("msg_tp", msg_tp);
                    param.put("refernumber", refernumber);
                    param.put("order_no", order_no);
                    param.put("batchbillno", batchbillno);
                    param.put("time", time_stamp);
                    param.put("txndetail", txndetail);
                } catch (JSONException e) {
                    Log.d(LOG_TAG, "This should never happen");
                }
                callbackContext.success(param);
            } else if (resultCode == Activity.RESULT_CANCELED) {//用户取消
                JSONObject param = new JSONObject();
                try {
                    param.put("msg_tp", msg_tp);
                    param.put("cancelled", true);
                } catch (JSONException e) {
                    Log.d(LOG_TAG, "This should never happen");
                }
                callbackContext.success(param);
            } else if (resultCode == -2) {
                JSONObject param = new JSONObject();
                try {
                    param.put("msg_tp", msg_tp);
                    param.put("reason", reason);
                } catch (JSONException e) {
                    Log.d(LOG_TAG, "This should never happen");
                }
                callbackContext.error(param);
            }
        } else if (requestCode == REQUEST_CODE_FUYOU && callbackContext != null && data != null) {//富友
            String reason = data.getExtras().getString("reason"); //交易描述, 可能是错误描述
            String refernumber = data.getExtras().getString("referenceNo");  //系统参考号
            String traceNo = data.getExtras().getString("traceNo"); //流水号
            String batchbillno = data.getExtras().getString("batchNo");  //批次票号
            String order_no = data.getExtras().getString("orderNumber");  //订单号
            String time_stamp = data.getExtras().getString("time");

            // Success reports reference, trace and batch numbers, order number, card fields and
            // time, with referenceNo renamed to refernumber and batchNo to batchbillno.
            if (resultCode == Activity.RESULT_OK) {
                String cardNo = data.getExtras().getString("cardNo");
                String type = data.getExtras().getString("type");
                String issue = data.getExtras().getString("issue");

                JSONObject param = new JSONObject();
                try {
                    param.put("refernumber", refernumber);
                    param.put("traceNo", traceNo);
                    param.put("batchbillno", batchbillno);
                    param.put("order_no", order_no);
                    param.put("cardNo", cardNo);
                    param.put("type", type);
                    param.put("issue", issue);
                    param.put("time", time_stamp);
                } catch (JSONException e) {
                    Log.d(LOG_TAG, "This should never happen");
                }
                callbackContext.success(param);
            } else if (resultCode == Activity.RESULT_CANCELED) {//用户取消
                JSONObject param = new JSONObject();
                try {
                    param.put("cancelled", true);
                    param.put("reason", reason);
                } catch (JSONException e) {
                    Log.d(LOG_TAG, "This should never happen");
                }
                callbackContext.success(param);
            } else if (resultCode == -2){
                JSONObject param = new JSONObject();
                try {
                    param.put("reason", reason);
                } catch (JSONException e) {
                    Log.d(LOG_TAG, "This should never happen");
                }
                callbackContext.error(param);
            }
        }  else if (requestCode == REQUEST_CODE_SHENGPAY && callbackContext != null && data != null) {//盛付通
            JSONObject param = null;
            // Success sends referenceNo as refernumber and traceNo as tracenumber, a lower-case
            // key unlike the traceNo key of the previous branch.
            if (resultCode == Activity.RESULT_OK) {//成功返回
                param = new JSONObject();
                String refernumber =  data.getExtras().getString("referenceNo"); //系统参考号
                String traceNo = data.getExtras().getString("traceNo"); //流水号
                try {
                    param.put("refernumber", refernumber);
                    param.put("tracenumber", traceNo);
                } catch (JSONException e) {
                    Log.d(LOG_TAG, "This should never happen");
                }
                callbackContext.success(param);
            } else if( resultCode == Activity.RESULT_CANCELED ){//用户取消返回
                String errormsg = data.getExtras().getString("reason");
                param = new JSONObject();
                try {
                    // Only the exact reason "交易取消" counts as a cancel and is sent through success
                    // with cancelled true. Any other reason under RESULT_CANCELED goes through
                    // error with only reason set.
                    if(errormsg.equals("交易取消")){
                        param.put("cancelled", true);
                    }
                    param.put("reason", errormsg);
                } catch (JSONException e) {
                    Log.d(LOG_TAG, "This should never happen");
                }
                if (errormsg.equals("交易取消")) {
                    callbackContext.success(param);
                } else {
                    callbackContext.error(param);
                }
            }
        }
    }
}
