/*
 * STAND-IN for the game's pay centre (a game's server, not rebuilt): makes an order per pay channel, in
 * the form that channel's SDK helper takes, lists an account's pay records, and takes the store
 * notifications (/paycenter/google|mycard|tstore/notify) that mark an order paid. Orders start unpaid;
 * only a notification naming a known order of that channel pays it. Served by PassportStub's server.
 */
package com.norlavex.stubs;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PayCenterStub {

    static final class Order {
        final String id, uid, amount, date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        final int channel;
        String status = "unpaid", authCode = "";

        Order(String id, int channel, String uid, String amount) {
            this.id = id;
            this.channel = channel;
            this.uid = uid;
            this.amount = amount;
        }
    }

    // Action.Request ordinals of the orders
    static final int QUERY_PAY = 28, ALI = 29, ALI_WEB = 30, WX = 31, CARD = 32, GOOGLE = 34, MYCARD = 35,
            ONE_STORE = 36, GASH = 37;
    static final Map<String, Order> ORDERS = new LinkedHashMap<>();
    private static int seq;

    private PayCenterStub() {
    }

    /** QUERY_PAY and the orders, for the signed-in account. */
    static synchronized int answer(int req, Map<String, String> q, String host, PassportStub.Account session,
                                   Map<String, Object> out) {
        if (req == QUERY_PAY) {
            List<String> lines = new ArrayList<>();
            for (Order o : ORDERS.values())
                if (o.uid.equals(session.uid)) lines.add(o.id + "," + o.date + "," + o.amount + "," + o.status);
            out.put("records", String.join("\n", lines));
            return PassportStub.SUCCESS;
        }
        if (req < ALI || req > GASH || req == 33) return PassportStub.FAIL;
        String productId = q.getOrDefault("productId", ""), amount = q.getOrDefault("amount", "");
        if (productId.isEmpty() || !amount.matches("\\d+(\\.\\d{1,2})?") || Double.parseDouble(amount) <= 0) {
            out.put("msg", "invalid product or amount");
            return PassportStub.FAIL;
        }
        if (req == CARD && (!q.getOrDefault("payWay", "").matches("[mutj]")
                || q.getOrDefault("cardNo", "").isEmpty() || q.getOrDefault("cardPassword", "").isEmpty())) {
            out.put("msg", "invalid card");
            return PassportStub.FAIL;
        }
        String id = String.format("EG%s%06d", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()), ++seq);
        Order o = new Order(id, req, session.uid, amount);
        ORDERS.put(id, o);
        String payApp = q.getOrDefault("payAppId", "stub");
        switch (req) {
            case ALI:
                String content = "app_id=" + payApp + "&biz_content={\"out_trade_no\":\"" + id + "\",\"total_amount\":\""
                        + amount + "\",\"subject\":\"" + productId + "\"}&charset=utf-8&method=alipay.trade.app.pay";
                // Alipay's app-pay strings carry a sign_type and are signed with the merchant's
                // RSA private key. This stub appends a plain SHA-256 hex digest of the content as
                // sign instead.
                out.put("payResult", content + "&sign=" + hex("SHA-256", content));
                break;
            case ALI_WEB:
                out.put("payResult", "http://" + host + "/paycenter/web?order=" + id);
                break;
            case WX:
                Map<String, Object> wx = new LinkedHashMap<>();
                wx.put("noncestr", hex("MD5", id + System.nanoTime()).substring(0, 16));
                wx.put("partnerid", payApp);
                wx.put("prepayid", "wx" + id);
                wx.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                StringBuilder signed = new StringBuilder();
                for (Map.Entry<String, Object> e : wx.entrySet()) signed.append(e.getKey()).append('=').append(e.getValue()).append('&');
                // WeChat Pay signs its fields with the merchant's API key appended as key=… before
                // the MD5. This stub hashes only these four fields, with the trailing '&' and no
                // key.
                wx.put("sign", hex("MD5", signed.toString()).toUpperCase());
                out.put("payResult", PassportStub.json(wx));
                break;
            case CARD:
                o.status = "pending";
                out.put("msg", "Card order " + id + " of " + amount + " taken; the card is being checked.");
                break;
            case MYCARD:
                o.authCode = "MC" + hex("SHA-256", id).substring(0, 30);
                out.put("payResult", "2".equals(q.get("type")) ? "http://" + host + "/paycenter/web?order=" + id : o.authCode);
                break;
            case GASH:
                out.put("payResult", id + "|" + hex("SHA-256", id + amount));
                break;
            default: // GOOGLE, ONE_STORE
                out.put("payResult", id);
        }
        return PassportStub.SUCCESS;
    }

    /** The store notifications and the web pay page: "success" once a known order is paid, else "fail". */
    static synchronized String notify(String path, Map<String, String> q) {
        Order o = ORDERS.get(q.getOrDefault("orderId", q.getOrDefault("order", "")));
        String purchase = q.getOrDefault("data", q.getOrDefault("purchaseData", "")); // the store's purchase, naming the order
        for (Order p : ORDERS.values()) if (o == null && purchase.contains("\"" + p.id + "\"")) o = p;
        switch (path) {
            case "/paycenter/web":
                return o == null ? "no such order" : "Pay order " + o.id + ": " + o.amount;
            case "/paycenter/google/notify": // appId, orderId, signature, data (the purchase, naming the order), purchaseTime
                return pay(o, GOOGLE, o != null && q.getOrDefault("data", "").contains(o.id));
            case "/paycenter/tstore/notify": // sandbox, apiVersion, purchaseData (the purchase, naming the order)
                return pay(o, ONE_STORE, o != null && purchase.contains(o.id));
            case "/paycenter/mycard/notify": // authCode, facTradeSeq (the trade MyCard paid)
                for (Order m : ORDERS.values())
                    if (!m.authCode.isEmpty() && m.authCode.equals(q.get("authCode"))) return pay(m, MYCARD, !q.getOrDefault("facTradeSeq", "").isEmpty());
                return "fail";
            default:
                return "fail";
        }
    }

    private static String pay(Order o, int channel, boolean proven) {
        if (o == null || o.channel != channel || !proven) return "fail";
        o.status = "paid";
        return "success";
    }

    private static String hex(String algorithm, String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
