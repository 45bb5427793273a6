/*
 * Shows a white card over a translucent full-screen backdrop where the player enters a username
 * and password, checks them locally, signs in through an account provider on a background thread,
 * and returns the account to the caller as an activity result. onCreate chooses the provider and
 * the remembered-login store from SdkConfig, then builds the views and prefills them. A successful
 * login ends the activity with RESULT_OK and the userId, userName and token extras. The cancel
 * button or a tap on the backdrop ends it with RESULT_CANCELED. A busy flag and a disabled button
 * keep a second login from starting while one is in flight.
 */
package com.velritia.game;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velritia.game.account.Account;
import com.velritia.game.account.AccountProvider;
import com.velritia.game.account.LocalAccountProvider;
import com.velritia.game.account.ServerAccountProvider;

import java.util.regex.Pattern;

public class LoginActivity extends Activity {

    // ===== 弹窗配色 =====
    private static final int COLOR_BG_OVERLAY = 0x66000000;   // 半透明背景
    private static final int COLOR_CARD       = 0xFFFFFFFF;   // 白色卡片
    private static final int COLOR_PRIMARY    = 0xFF1F1F1F;   // 主色（按钮/标题）
    private static final int COLOR_TEXT       = 0xFF1F1F1F;
    private static final int COLOR_TEXT_SUB   = 0xFF8A8A8E;
    private static final int COLOR_INPUT_BG   = 0xFFF2F2F7;   // 输入框浅灰底
    private static final int COLOR_TEXT_BUTTON = 0xFF8A8A8E;

    /**
     * One to twenty ASCII letters or digits, anchored at both ends, matching the username input
     * filters, so "abc12" passes while "abc 12" or an empty string fails.
     */
    private static final Pattern USERNAME_PATTERN =
            Pattern.compile("^[A-Za-z0-9]{1,20}$");
    /**
     * Six or more characters from 0x21 to 0x7E, which excludes the space. There is no upper bound
     * here, but the password field's length filter caps typed input at 32. For example "abc12!"
     * matches and "abc 12" fails because of the space.
     */
    private static final Pattern PASSWORD_PATTERN =
            Pattern.compile("^[\\u0021-\\u007E]{6,}$");

    private EditText mUsernameInput;
    private EditText mPasswordInput;
    private CheckBox mRemember;
    /**
     * Created in onCreate with the login API address in server mode, or the string "local"
     * otherwise.
     */
    private RememberedLoginStore mRememberedLogin;
    private AccountProvider mAccountProvider;
    private Button mLoginBtn;
    /**
     * Set when a login thread starts and cleared when its result is handled on the UI thread;
     * doLogin returns at once while it is true.
     */
    private boolean mLoginBusy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 从 SdkConfig 读取是否启用服务端登录
        SdkConfig.init(this);
        // Server login is used only when SdkConfig.get() returns a config that reports
        // hasServerLogin(); a null config falls back to the local provider. The store below calls
        // get() again only when useServer is true, so it is not null there.
        boolean useServer = SdkConfig.get() != null && SdkConfig.get().hasServerLogin();
        mAccountProvider = useServer
                ? new ServerAccountProvider(this)
                : new LocalAccountProvider(this);
        mRememberedLogin = new RememberedLoginStore(
                this, useServer ? SdkConfig.get().getLoginApi() : "local");
        // buildUi must run first, because prefillLastUser writes into the input fields and
        // checkbox that buildUi creates.
        buildUi();
        prefillLastUser();
    }

    // ===================== 样式工厂 =====================

    /** 输入框（圆角浅灰） */
    private EditText createInputField(String hint) {
        EditText et = new EditText(this);
        et.setHint(hint);
        et.setHintTextColor(COLOR_TEXT_SUB);
        et.setTextColor(COLOR_TEXT);
        et.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        et.setSingleLine(true);
        // Only horizontal padding is set; the height comes from the 46dp layout params the card
        // assigns to each field.
        et.setPadding(toPx(16), 0, toPx(16), 0);
        et.setBackground(roundedBg(COLOR_INPUT_BG, toPx(12)));
        return et;
    }

    /** 文本按钮（取消等） */
    private Button createTextButton(String text) {
        Button b = new Button(this);
        b.setText(text);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        b.setTextColor(COLOR_TEXT_BUTTON);
        b.setAllCaps(false);
        // A fully transparent background, so only the grey text shows.
        b.setBackgroundColor(0x00000000);
        return b;
    }

    /** 主按钮（登录 / 注册） —— 圆角矩形背景 */
    private Button createButton(String text, int bgColor, int textColor) {
        Button b = new Button(this);
        b.setText(text);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        b.setTextColor(textColor);
        b.setAllCaps(false);
        b.setBackground(roundedBg(bgColor, toPx(12)));
        return b;
    }

    /** 圆角背景快捷创建 */
    private GradientDrawable roundedBg(int color, int radiusPx) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(color);
        gd.setCornerRadius(radiusPx);
        return gd;
    }

    // ===================== 逻辑 =====================

    private void prefillLastUser() {
        // When the last account has a username, that name is filled in and focus moves to the
        // password field so the user can type it straight away.
        Account last = mAccountProvider.getLastAccount();
        if (last != null && last.userName != null) {
            mUsernameInput.setText(last.userName);
            mPasswordInput.requestFocus();
        }
        // 已记住的凭证优先于上次登录的用户名
        String[] saved = mRememberedLogin.load();
        if (saved != null) {
            mUsernameInput.setText(saved[0]);
            mPasswordInput.setText(saved[1]);
            // The box starts checked whenever a saved pair exists. Unchecking it later clears the
            // store at once through the listener set in buildUi.
            mRemember.setChecked(true);
            // 用户改了用户名就抹掉预填密码，避免"明明写着 A 的账号却被登成 B"。
            // 改回去不恢复
            mUsernameInput.addTextChangedListener(new TextWatcher() {
                // The setText calls above run before this watcher is added, so the prefill itself
                // does not trigger it. Once this flag is false the watcher does nothing, so later
                // edits never touch the password again.
                private boolean filled = true;
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The whole current text is compared with the saved name. With "alice" saved,
                    // deleting one letter gives "alic", which differs, so the password is cleared.
                    if (filled && !saved[0].equals(s.toString())) {
                        filled = false;
                        mPasswordInput.setText("");
                    }
                }
                @Override public void afterTextChanged(Editable s) {}
            });
        }
    }

    private void doLogin() {
        // Ignores any call while a login thread from an earlier call is still running.
        if (mLoginBusy) return;
        // The username is trimmed but the password is not.
        final String finalUsername = mUsernameInput.getText().toString().trim();
        final String finalPassword = mPasswordInput.getText().toString();
        // Checks run in order: empty fields, then the username pattern, then the password pattern.
        // Each failure shows one toast and stops, so a blank field never reaches the pattern
        // messages.
        if (finalUsername.isEmpty() || finalPassword.isEmpty()) {
            Toast.makeText(this, "请输入用户名和密码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!USERNAME_PATTERN.matcher(finalUsername).matches()) {
            Toast.makeText(this, "用户名仅限字母和数字，不超过20位", Toast.LENGTH_SHORT).show();
            return;
        }
        // Because the password is not trimmed, a value with surrounding spaces fails here instead
        // of being changed. The input filter normally strips spaces as they are typed.
        if (!PASSWORD_PATTERN.matcher(finalPassword).matches()) {
            Toast.makeText(this, "密码需为6位以上常用字符", Toast.LENGTH_SHORT).show();
            return;
        }

        // Run the login off the UI thread and report the result back on it.
        mLoginBusy = true;
        mLoginBtn.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the background thread and may block; a null result means the login
                // failed.
                final Account account = mAccountProvider.login(finalUsername, finalPassword);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the activity is finishing or destroyed by the time the result
                        // arrives, the result is dropped without touching views or setting a
                        // result.
                        if (isFinishing() || isDestroyed()) return;
                        mLoginBusy = false;
                        mLoginBtn.setEnabled(true);
                        if (account == null) {
                            String reason;
                            // Only the server provider exposes a failure message; the local
                            // provider gets a fixed wrong-credentials text. A null or empty server
                            // message falls back to a generic failure toast.
                            if (mAccountProvider instanceof ServerAccountProvider) {
                                reason = ((ServerAccountProvider) mAccountProvider).getLastError();
                            } else {
                                reason = "用户名或密码错误（未注册请先注册）";
                            }
                            Toast.makeText(LoginActivity.this,
                                    reason != null && !reason.isEmpty() ? reason : "登录失败",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Saving happens only after a successful login, so a failed attempt never
                        // overwrites a stored pair; an unchecked box clears any stored pair
                        // instead. A failed save still lets the login finish, with a long toast
                        // telling the user.
                        if (mRemember.isChecked()) {
                            if (!mRememberedLogin.save(finalUsername, finalPassword)) {
                                Toast.makeText(LoginActivity.this,
                                        "登录成功，但此设备未能保存密码，下次请重新输入", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            mRememberedLogin.clear();
                        }
                        finishWithAccount(account);
                    }
                });
            }
        }).start();
    }

    /**
     * The three extras are what the caller receives. setResult must come before finish() for the
     * result to be delivered.
     */
    private void finishWithAccount(Account account) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("userId", account.userId);
        resultIntent.putExtra("userName", account.userName);
        resultIntent.putExtra("token", account.token);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    private void finishWithCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    // ===================== 构建UI（浮层弹窗） =====================

    private LinearLayout.LayoutParams layoutParams(int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }

    /**
     * Converts dp to pixels with the current display density and rounds the result. For example
     * 46dp is 92 px at density 2.0, and at 2.75 it is 126.5, which rounds to 127.
     */
    private int toPx(int dp) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    /**
     * Assigns mUsernameInput, mPasswordInput, mRemember and mLoginBtn, which the rest of the class
     * reads, and installs the content view.
     */
    private void buildUi() {
        // ===== 半透明全屏背景 =====
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(COLOR_BG_OVERLAY);

        // ===== 白色浮层弹窗 =====
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(toPx(28), toPx(32), toPx(28), toPx(24));
        card.setBackground(roundedBg(COLOR_CARD, toPx(20)));

        // ===== 标题 =====
        TextView titleTv = new TextView(this);
        titleTv.setText("斗破苍穹：斗帝之路");
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleTv.setTypeface(Typeface.DEFAULT_BOLD);
        titleTv.setTextColor(COLOR_TEXT);
        titleTv.setGravity(Gravity.CENTER);
        card.addView(titleTv, layoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView subTitle = new TextView(this);
        subTitle.setText("账号由运营统一发放");
        subTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        subTitle.setTextColor(COLOR_TEXT_SUB);
        subTitle.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams subLp = layoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        subLp.topMargin = toPx(6);
        subLp.bottomMargin = toPx(24);
        card.addView(subTitle, subLp);

        // ===== 用户名 =====
        mUsernameInput = createInputField("用户名（字母或数字，最多20位）");
        // 输入过滤：仅字母+数字，最多20位
        mUsernameInput.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(20),
            new InputFilter() {
                // Rejects the whole inserted chunk if any character in it is not a letter or
                // digit: returning "" inserts nothing, while null keeps the input unchanged.
                // Pasting "ab-c" therefore inserts nothing at all, not "abc". The length filter
                // before it in the array runs first.
                public CharSequence filter(CharSequence source, int start, int end,
                        Spanned dest, int dstart, int dend) {
                    String in = source.subSequence(start, end).toString();
                    if (!in.matches("[A-Za-z0-9]*")) return "";
                    return null;
                }
            }
        });
        mUsernameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Runs only on losing focus and only for non-empty text, so leaving the field
                    // blank shows no toast. The text is trimmed, as in doLogin.
                    String t = mUsernameInput.getText().toString().trim();
                    if (!t.isEmpty() && !USERNAME_PATTERN.matcher(t).matches()) {
                        Toast.makeText(LoginActivity.this, "用户名仅限字母和数字，不超过20位", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        LinearLayout.LayoutParams inputLp = layoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                toPx(46));
        card.addView(mUsernameInput, inputLp);

        // ===== 密码 =====
        LinearLayout.LayoutParams passwordLp = layoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                toPx(46));
        passwordLp.topMargin = toPx(12);
        mPasswordInput = createInputField("密码（6位以上常用字符）");
        mPasswordInput.setInputType(
                InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mPasswordInput.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(32),
            new InputFilter() {
                // Unlike the username filter, this keeps the allowed characters and drops the
                // rest, so pasting "ab c中1" yields "abc1".
                public CharSequence filter(CharSequence source, int start, int end,
                        Spanned dest, int dstart, int dend) {
                    // 仅保留可打印ASCII（0x21-0x7E），过滤空格和中文
                    StringBuilder sb = new StringBuilder();
                    for (int i = start; i < end; i++) {
                        char c = source.charAt(i);
                        if (c >= 0x21 && c <= 0x7E) sb.append(c);
                    }
                    return sb.toString();
                }
            }
        });
        mPasswordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // The text is not trimmed here, which matches the check in doLogin.
                    String t = mPasswordInput.getText().toString();
                    if (!t.isEmpty() && !PASSWORD_PATTERN.matcher(t).matches()) {
                        Toast.makeText(LoginActivity.this, "密码需为6位以上常用字符", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        card.addView(mPasswordInput, passwordLp);


        // ===== 记住密码 =====
        mRemember = new CheckBox(this);
        mRemember.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking clears the stored pair immediately, not only at the next successful
                // login. Checking the box stores nothing until a login succeeds.
                if (!isChecked) mRememberedLogin.clear();
            }
        });
        // Turns off the framework's saving of this field's text in the instance state, so the
        // typed password is not restored when the activity is recreated.
        mPasswordInput.setSaveEnabled(false);
        mRemember.setText("记住账号和密码");
        mRemember.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        mRemember.setTextColor(COLOR_TEXT_SUB);
        mRemember.setButtonTintList(ColorStateList.valueOf(COLOR_PRIMARY));

        LinearLayout.LayoutParams rememberLp = layoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        rememberLp.topMargin = toPx(12);
        // Aligns the checkbox to the left inside the horizontally centered card.
        rememberLp.gravity = Gravity.LEFT;
        card.addView(mRemember, rememberLp);

        // ===== 登录按钮（实心主色） =====
        Button loginBtn = createButton("登 录", COLOR_PRIMARY, 0xFFFFFFFF);
        LinearLayout.LayoutParams btnLp = layoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                toPx(46));
        btnLp.topMargin = toPx(20);
        card.addView(loginBtn, btnLp);

        mLoginBtn = loginBtn;

        // ===== 注册按钮（浅灰，未加入布局） =====
        Button registerBtn = createButton("注 册", COLOR_INPUT_BG, COLOR_PRIMARY);
        LinearLayout.LayoutParams regLp = layoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                toPx(46));
        regLp.topMargin = toPx(12);

        // ===== 取消按钮（文字） =====
        Button cancelBtn = createTextButton("取 消");
        LinearLayout.LayoutParams cancelLp = layoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                toPx(40));
        cancelLp.topMargin = toPx(8);
        card.addView(cancelBtn, cancelLp);

        // ===== 将卡片加入根布局 =====
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        cardLp.gravity = Gravity.CENTER;
        cardLp.leftMargin = toPx(20);
        cardLp.rightMargin = toPx(20);
        // The card is centered with 20dp side margins, so it spans the screen width minus 40dp.
        root.addView(card, cardLp);

        // 点击透明区域关闭弹窗
        root.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finishWithCancel();
            }
        });
        // 卡片区域吞掉点击，不冒泡到root
        card.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 空实现，阻止事件穿透
            }
        });

        setContentView(root);

        // 注册按钮点击
        registerBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doRegister();
            }
        });

        loginBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doLogin();
            }
        });

        // 取消按钮点击
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finishWithCancel();
            }
        });
    }

    private void doRegister() {}
}
