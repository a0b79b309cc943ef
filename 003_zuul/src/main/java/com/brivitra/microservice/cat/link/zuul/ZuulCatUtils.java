package com.brivitra.microservice.cat.link.zuul;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Transaction;

/**
 * 当zuul与Cat结合时，提供Cat事务的创建，成功与结束
 *
 */
public final class ZuulCatUtils {

    /**
     * One Cat transaction per thread; it lives from create until complete removes it, or until the
     * next create on that thread completes it.
     */
    private static final ThreadLocal<Transaction> threadLocal = new ThreadLocal<>();

    /**
     * 创建Cat事务
     */
    public static Transaction create(String urlPath) {
        // A transaction still open here was left by an earlier request on this pooled thread whose
        // post filters did not reach success; it is completed, and this request gets its own.
        complete();
        // 注意传入参数
        Transaction transaction = Cat.newTransaction("Zuul.Cat", urlPath);
        threadLocal.set(transaction);
        return transaction;
    }

    /**
     * 设置事务结果为成功
     */
    public static void success() {
        // Completing here means a later exception or complete call finds nothing and does
        // nothing.
        status(Transaction.SUCCESS);
    }

    /**
     * 设置事务错误信息
     */
    public static void exception(Throwable e) {
        Transaction transaction = threadLocal.get();
        if (null != transaction) {
            transaction.setStatus(e);
            complete();
        }
    }

    /**
     * 设置事务状态并结束事务，如后端返回的HTTP状态码
     */
    public static void status(String status) {
        Transaction transaction = threadLocal.get();
        if (null != transaction) {
            transaction.setStatus(status);
            complete();
        }
    }

    /**
     * 完成事务
     */
    public static void complete() {
        Transaction transaction = threadLocal.get();
        if (null != transaction) {
            transaction.complete();
            // Removal lets the next request on this pooled thread start a fresh transaction.
            threadLocal.remove();
        }
    }

}
