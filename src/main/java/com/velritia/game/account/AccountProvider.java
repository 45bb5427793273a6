package com.velritia.game.account;

/**
 * 账号系统抽象接口。
 * 可由本地实现（LocalAccountProvider）或服务端实现（ServerAccountProvider）提供。
 */
public interface AccountProvider {

    /**
     * 注册新账号。
     *
     * @param account  账号（手机号 / 用户名）
     * @param password 密码
     * @return 注册成功返回 Account，失败返回 null
     */
    Account register(String account, String password);

    /**
     * 用账号密码登录。
     *
     * @param account  账号
     * @param password 密码
     * @return 登录成功返回 Account，失败返回 null
     */
    Account login(String account, String password);

    /**
     * 获取上次登录的账号（用于自动填充）。
     *
     * @return 上次登录的 Account，无记录时返回 null
     */
    Account getLastAccount();
}
