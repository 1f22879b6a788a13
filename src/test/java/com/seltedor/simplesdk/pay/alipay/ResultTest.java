/*
 * Checks that Result splits Alipay's answer of semicolon-separated key={value} pairs, taking each
 * value from within its outermost braces, so the nested JSON braces in result stay whole. Key
 * order does not matter, empty braces give an empty string, and a null answer leaves the fields
 * null.
 */
package com.seltedor.simplesdk.pay.alipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Alipay's answer string, as the pay result is read from it.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultTest {

    @Test
    public void fieldsAreReadFromTheirBraces() {
        Result result = new Result("resultStatus={9000};memo={处理成功};result={{\"alipay_trade_app_pay_response\":{\"code\":\"10000\"}}}");
        assertEquals("9000", result.resultStatus);
        assertEquals("处理成功", result.memo);
        assertEquals("{\"alipay_trade_app_pay_response\":{\"code\":\"10000\"}}", result.result);

        result = new Result("memo={};result={};resultStatus={6001}");
        assertEquals("6001", result.resultStatus);
        assertEquals("", result.result);

        result = new Result(null);
        assertNull(result.resultStatus);
        assertNull(result.result);
    }
}
