/*
 * Robolectric tests for the PosPayment plugin. Before launch, the device brand is set to SUNMI so
 * the actions pass the brand check. pay() calls an action and returns the intent it started for
 * the payment app; the tests check that intent's component and extras. answer() hands a simulated
 * answer back and parses the plugin's JSON result. The iBox action is tested by putting a
 * CashboxProxy into that class's static instance field by reflection. Brand and argument checks, a
 * missing payment app and the amount helpers are covered too.
 */
package com.jalbebex.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.jalbebex.scm.Launch;
import com.jalbebex.scm.MainActivity;
import com.torderel.cashbox.minisdk.CashboxProxy;
import com.torderel.cashbox.minisdk.PayType;
import com.torderel.cashbox.minisdk.SignType;
import com.torderel.cashbox.minisdk.callback.ITradeCallback;
import com.torderel.cashbox.minisdk.exception.ConfigErrorException;
import com.torderel.cashbox.minisdk.model.Config;
import com.torderel.cashbox.minisdk.model.ParcelableMap;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PosPaymentTest {
    /**
     * Short names for the two statuses the results are checked against.
     */
    private static final PluginResult.Status OK = PluginResult.Status.OK, ERROR = PluginResult.Status.ERROR;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Set before launch. The brand test shows the check is case-sensitive: "sunmi" is refused
        // and "alps" is accepted.
        ShadowSystemProperties.override("ro.product.brand", "SUNMI");
        activity = Launch.start();
    }

    /** Calls the action as the page does and returns the intent it started for a result. */
    private Intent pay(String action, String args) throws Exception {
        Launch.call(activity, "PosPayment", action, args);
        ShadowActivity shadow = shadowOf(activity);
        for (int i = 0; i < 250; i++, Thread.sleep(20)) {
            ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
            if (started != null) {
                return started.intent;
            }
        }
        throw new AssertionError("nothing started");
    }

    /** The payment app answers with resultCode and the extras given as name, value pairs. */
    private JSONObject answer(Intent started, int resultCode, PluginResult.Status status, String... extras)
            throws Exception {
        Intent data = new Intent();
        for (int i = 0; i < extras.length; i += 2) {
            data.putExtra(extras[i], extras[i + 1]);
        }
        Launch.results.clear();
        shadowOf(activity).receiveResult(started, resultCode, data);
        return last(status);
    }

    /**
     * Asserts the status of the newest result and parses its message as a JSON object, so it suits
     * JSON answers only; bare string errors are read with getStrMessage instead.
     */
    private static JSONObject last(PluginResult.Status status) throws Exception {
        PluginResult r = Launch.results.get(Launch.results.size() - 1);
        assertEquals(status.ordinal(), r.getStatus());
        return new JSONObject(r.getMessage());
    }

    @Test
    public void lakalaStartsWithTheOrderAndTurnsEachAnswerIntoAResult() throws Exception {
        // org.json accepts the single quotes and unquoted keys of these arguments.
        Intent i = pay("payAction", "[{appid:'A1',type_code:'000000',order_no:'N1',amount:'000000001250',"
                + "print_info:'P',remark:'R'}]");
        assertEquals(new ComponentName("com.lkl.cloudpos.payment", "com.lkl.cloudpos.payment.activity.MainMenuActivity"),
                i.getComponent());
        Bundle b = i.getExtras();
        // Fixed fields msg_tp 0200, pay_tp 0, proc_tp 00 and return_type 1. type_code goes to
        // proc_cd and remark goes to adddataword.
        assertEquals("0200|0|00|000000|000000001250|N1|P|A1|R|1", String.join("|", b.getString("msg_tp"),
                b.getString("pay_tp"), b.getString("proc_tp"), b.getString("proc_cd"), b.getString("amt"),
                b.getString("order_no"), b.getString("print_info"), b.getString("appid"),
                b.getString("adddataword"), b.getString("return_type")));
        // The time stamp is 14 digits.
        assertTrue(b.getString("time_stamp").matches("\\d{14}"));
        // The answer's extras are copied to the result, with time_stamp renamed to time.
        JSONObject ok = answer(i, Activity.RESULT_OK, OK, "msg_tp", "0210", "refernumber", "RN", "order_no", "N1",
                "batchbillno", "B", "time_stamp", "T", "txndetail", "D");
        assertEquals("{\"msg_tp\":\"0210\",\"refernumber\":\"RN\",\"order_no\":\"N1\",\"batchbillno\":\"B\","
                + "\"time\":\"T\",\"txndetail\":\"D\"}", ok.toString());

        // Only the sale (000000) sends the amount.
        i = pay("payAction", "[{appid:'A1',type_code:'000001',amount:'1'}]");
        // Only the sale type 000000 carries the amount, so 000001 sends no amt even though one is
        // given.
        assertFalse(i.hasExtra("amt"));
        assertEquals("{\"msg_tp\":\"0210\",\"cancelled\":true}",
                answer(i, Activity.RESULT_CANCELED, OK, "msg_tp", "0210").toString());
        i = pay("payAction", "[{appid:'A1',type_code:'000000'}]");
        // Result code -2 becomes an ERROR carrying the answer's extras.
        assertEquals("{\"msg_tp\":\"0210\",\"reason\":\"余额不足\"}",
                answer(i, -2, ERROR, "msg_tp", "0210", "reason", "余额不足").toString());
        // Backing out of the app answers a cancel with no data.
        i = pay("payAction", "[{appid:'A1',type_code:'000000'}]");
        Launch.results.clear();
        shadowOf(activity).receiveResult(i, Activity.RESULT_CANCELED, null);
        assertEquals("{\"cancelled\":true}", last(OK).toString());
    }

    @Test
    public void fuyouSaleSendsTheAmountFieldAndTurnsEachAnswerIntoAResult() throws Exception {
        // 12.5 yuan is sent as 1250 fen padded to 12 digits, 000000001250, and type_code goes to
        // transName.
        Intent i = pay("payActionForFuyou", "[{type_code:'消费',order_no:'N1',amount:'12.5'}]");
        assertEquals("com.fuyousf.android.fuious.MainActivity", i.getComponent().getClassName());
        assertEquals("000000001250|消费|N1", i.getStringExtra("amount") + "|" + i.getStringExtra("transName")
                + "|" + i.getStringExtra("orderNumber"));
        // referenceNo is renamed to refernumber, batchNo to batchbillno and orderNumber to
        // order_no; the other fields keep their names.
        JSONObject ok = answer(i, Activity.RESULT_OK, OK, "referenceNo", "RN", "traceNo", "TR", "batchNo", "B",
                "orderNumber", "N1", "time", "T", "cardNo", "62*1", "type", "借记卡", "issue", "BANK");
        assertEquals("RN|TR|B|N1|62*1|借记卡|BANK|T", String.join("|", ok.getString("refernumber"),
                ok.getString("traceNo"), ok.getString("batchbillno"), ok.getString("order_no"),
                ok.getString("cardNo"), ok.getString("type"), ok.getString("issue"), ok.getString("time")));
        i = pay("payActionForFuyou", "[{type_code:'消费',amount:'1'}]");
        // A cancel answers OK with cancelled true plus the reason.
        assertEquals("{\"cancelled\":true,\"reason\":\"用户取消\"}",
                answer(i, Activity.RESULT_CANCELED, OK, "reason", "用户取消").toString());
        i = pay("payActionForFuyou", "[{type_code:'消费',amount:'1'}]");
        assertEquals("{\"reason\":\"交易失败\"}", answer(i, -2, ERROR, "reason", "交易失败").toString());
    }

    @Test
    public void fuyouOtherTransactionsSendTheirOwnExtras() throws Exception {
        // A void sends 0.01 yuan as 000000000001, traceNo as oldTrace, and isManagePwd "false".
        Intent i = pay("payActionForFuyou", "[{type_code:'消费撤销',order_no:'N1',traceNo:'TR',amount:'0.01'}]");
        assertEquals("000000000001|N1|TR|false", i.getStringExtra("amount") + "|" + i.getStringExtra("orderNumber")
                + "|" + i.getStringExtra("oldTrace") + "|" + i.getStringExtra("isManagePwd"));
        // This print type sends no amount even though one is given.
        i = pay("payActionForFuyou", "[{type_code:'打印任意一笔',order_no:'N1',traceNo:'TR',amount:'1'}]");
        onlyExtras(i, "transName", "orderNumber", "oldTrace");
        i = pay("payActionForFuyou", "[{type_code:'微信银行卡结算',order_no:'N1'}]");
        assertEquals("true", i.getStringExtra("isPrintSettleTicket"));
        onlyExtras(i, "transName", "isPrintSettleTicket");
        i = pay("payActionForFuyou", "[{type_code:'系统管理',order_no:'N1'}]");
        onlyExtras(i, "transName");
        i = pay("payActionForFuyou", "[{type_code:'查询',order_no:'N1'}]");
        // 查询 starts the app with no extras at all.
        assertNull(i.getExtras());
    }

    /**
     * The key set must match exactly, so any extra key fails.
     */
    private static void onlyExtras(Intent i, String... names) {
        assertEquals(new HashSet<>(Arrays.asList(names)), i.getExtras().keySet());
    }

    @Test
    public void shengPayStartsWithTheOrderAndTurnsEachAnswerIntoAResult() throws Exception {
        // The app's own package is sent as appId, 0.5 yuan is sent as 000000000050, and the sale
        // uses transName 0 and barcodeType 0.
        Intent i = pay("payActionForShengPay", "[{type_code:'消费',order_no:'N1',amount:'0.5'}]");
        assertEquals("com.shengpay.smartpos.shengpaysdk", i.getComponent().getPackageName());
        assertEquals("N1|0|0|com.jalbebex.scm|000000000050", String.join("|", i.getStringExtra("orderNoSFT"),
                i.getStringExtra("transName"), i.getStringExtra("barcodeType"), i.getStringExtra("appId"),
                i.getStringExtra("amount")));
        assertEquals("{\"refernumber\":\"RN\",\"tracenumber\":\"TR\"}",
                answer(i, Activity.RESULT_OK, OK, "referenceNo", "RN", "traceNo", "TR").toString());
        // Only the reason 交易取消 is a cancel; any other reason is an error.
        i = pay("payActionForShengPay", "[{amount:'1'}]");
        assertEquals("{\"cancelled\":true,\"reason\":\"交易取消\"}",
                answer(i, Activity.RESULT_CANCELED, OK, "reason", "交易取消").toString());
        i = pay("payActionForShengPay", "[{amount:'1'}]");
        assertEquals("{\"reason\":\"读卡失败\"}", answer(i, Activity.RESULT_CANCELED, ERROR, "reason", "读卡失败").toString());
    }

    @Test
    public void shengPaySettlementAndGivenTransNameSendTheirOwnExtras() throws Exception {
        // Settlement sends transName 4 and barcodeType 0 and nothing else, so the order and amount
        // are dropped.
        Intent i = pay("payActionForShengPay", "[{type_code:'银行卡结算',order_no:'N1',amount:'3'}]");
        assertEquals("4|0", i.getStringExtra("transName") + "|" + i.getStringExtra("barcodeType"));
        onlyExtras(i, "transName", "barcodeType");
        // A given transName is passed through as is, without barcodeType, and the amount 12
        // becomes 000000001200.
        i = pay("payActionForShengPay", "[{order_no:'N1',amount:'12',transName:'3'}]");
        assertEquals("3|000000001200", i.getStringExtra("transName") + "|" + i.getStringExtra("amount"));
        assertFalse(i.hasExtra("barcodeType"));
    }

    private static final String IBOX = "[{pay_type:'scan',amount:'0.01',order_no:'N1',comName:'店',userName:'U1',"
            + "mAppCode:'AC',mMerchantNo:'M1',sign:'S',transactionId:'T1',orderTime:'20240101',callbackUrl:'cb'}]";

    @Test
    public void iBoxTradeIsUnpaidByTheStandInAndPaidOnlyByTestCode() throws Exception {
        // With no proxy in place, the call answers cancelled true. The merchant fields are still
        // stored in Config.config: comName as both order title and merchant name, and userName as
        // operator.
        Launch.call(activity, "PosPayment", "payActionForIBox", IBOX);
        assertEquals("{\"cancelled\":true}", last(OK).toString());
        assertEquals("AC|M1|店|店|U1", String.join("|", Config.config.getAppCode(), Config.config.getIboxMchtNo(),
                Config.config.getPrintPreference().getOrderTitle(), Config.config.getPrintPreference().getMerchantName(),
                Config.config.getPrintPreference().getOperatorNo()));

        StringBuilder asked = new StringBuilder();
        // Records the trade arguments, then reports success with trade number CB1.
        CashboxProxy paid = new CashboxProxy() {
            @Override
            public void startTrading(PayType payType, String amount, String orderNo, String transactionId,
                    SignType signType, String sign, ParcelableMap params, ITradeCallback callback) {
                asked.append(String.join("|", payType.name(), amount, orderNo, transactionId, signType.name(), sign,
                        params.get("orderTime"), params.get("callbackUrl")));
                ParcelableMap result = new ParcelableMap();
                result.put(ParcelableMap.CB_TRADE_NO, "CB1");
                callback.onTradeSuccess(result);
            }
        };
        // Replaces CashboxProxy's private static instance. The finally block resets it to null so
        // later calls and tests are not left with this proxy.
        Field instance = CashboxProxy.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, paid);
        try {
            Launch.call(activity, "PosPayment", "payActionForIBox", IBOX);
        } finally {
            instance.set(null, null);
        }
        // pay_type scan maps to TYPE_ALI_WEI_PAY_SCAN with MD5 signing, and orderTime and
        // callbackUrl travel in the params map.
        assertEquals("TYPE_ALI_WEI_PAY_SCAN|0.01|N1|T1|TYPE_MD5|S|20240101|cb", asked.toString());
        // A success answers cancelled false, with the trade number as refernumber.
        assertEquals("{\"cancelled\":false,\"refernumber\":\"CB1\"}", last(OK).toString());

        instance.set(null, new CashboxProxy() {
            @Override
            public void startTrading(PayType payType, String amount, String orderNo, String transactionId,
                    SignType signType, String sign, ParcelableMap params, ITradeCallback callback)
                    throws ConfigErrorException {
                // A ConfigErrorException from the proxy becomes an ERROR whose string message is
                // the exception's message.
                throw new ConfigErrorException("mchtNo is empty");
            }
        });
        try {
            Launch.call(activity, "PosPayment", "payActionForIBox", IBOX);
        } finally {
            instance.set(null, null);
        }
        assertEquals("mchtNo is empty", Launch.results.get(Launch.results.size() - 1).getStrMessage());
        assertEquals(ERROR.ordinal(), Launch.results.get(Launch.results.size() - 1).getStatus());
    }

    @Test
    public void onlyTheRegisterBrandsPayAndOnlyWithAnObjectArgument() throws Exception {
        ShadowSystemProperties.override("ro.product.brand", "sunmi");
        Launch.call(activity, "PosPayment", "payActionForShengPay", "[{amount:'1'}]");
        // A refused brand answers msg_tp -999 with the reason and starts nothing.
        assertEquals("{\"msg_tp\":\"-999\",\"reason\":\"请在Pos收银机上操作\"}", last(ERROR).toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ShadowSystemProperties.override("ro.product.brand", "alps");
        // An allowed brand with a non-object argument is refused with 参数格式错误, and nothing is
        // started.
        Launch.call(activity, "PosPayment", "payActionForShengPay", "['x']");
        assertEquals("参数格式错误", Launch.results.get(Launch.results.size() - 1).getStrMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aPaymentAppThatIsNotInstalledAnswersMinus999() throws Exception {
        // With activity checks on, starting an intent that nothing resolves fails, so the payment
        // app appears missing and the plugin answers msg_tp -999.
        shadowOf(activity.getApplication()).checkActivities(true);
        Launch.call(activity, "PosPayment", "payActionForFuyou", "[{type_code:'消费',amount:'1'}]");
        Launch.await(5000);
        assertEquals("-999", last(ERROR).getString("msg_tp"));
    }

    @Test
    public void yuanTurnsIntoFenAndTheTwelveDigitAmountField() {
        // Yuan to fen: 12 is 1200, 12.5 is 1250, 12.34 is 1234, 0 is 0 and 0.01 is 1.
        assertEquals("1200|1250|1234|0|1", String.join("|", StringUtil.toFenByYuan("12"),
                StringUtil.toFenByYuan("12.5"), StringUtil.toFenByYuan("12.34"), StringUtil.toFenByYuan("0"),
                StringUtil.toFenByYuan("0.01")));
        // Amounts are left-padded with zeros to 12 digits.
        assertEquals("000000001234", StringUtil.getAmount("1234"));
        assertEquals("000000000000", FieldTypeUtil.makeFieldAmount("0"));
    }
}
