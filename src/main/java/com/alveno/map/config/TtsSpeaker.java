/*
 * Singleton wrapper around Android TextToSpeech for spoken prompts, built once from the
 * application context. Once the engine finishes initialising, its listener applies
 * XJMapSDK.locale, falling back to Locale.TAIWAN. Both speak methods end in speakNow, which
 * flushes any queued utterance. Urgent calls always speak; other calls speak only if more than
 * 3000 ms have passed since lastSpeakTime. release shuts the engine down and clears the singleton,
 * so the next getInstance builds a new speaker.
 */
package com.alveno.map.config;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import com.alveno.location.xunjimap.utils.L;
import com.alveno.map.XJMapSDK;

import java.util.Locale;

public class TtsSpeaker {

    private TextToSpeech tts;
    /**
     * Epoch milliseconds, stamped only by speakThrottled; speakReplacingMinus reads it but never
     * updates it.
     */
    private long lastSpeakTime = 0;

    private static volatile TtsSpeaker instance = null;

    public TtsSpeaker(Context context) {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        tts = new TextToSpeech(context, new TtsInitListener());
        tts.setPitch(1.5f);
        tts.setSpeechRate(1.0f);
    }

    /**
     * 播放语音，减号读作“负”，不更新上次播放时间
     *
     * @param currentSpeed 新要播的语
     * @param isUrgent     是否急速播放
     * @return 播放状态
     */
    public boolean speakReplacingMinus(String currentSpeed, boolean isUrgent) {
        if (!TextUtils.isEmpty(currentSpeed)) {
            // For example "-5" becomes "负5"; every hyphen is replaced, not only a leading one.
            currentSpeed = currentSpeed.replace("-", "负");
        }
        //急速播放类型为清除并且播放，非急速为超过三秒播放
        if (isUrgent) {
            speakNow(currentSpeed);
        } else {
            if (System.currentTimeMillis() - lastSpeakTime > 3000) {
                speakNow(currentSpeed);
            }
        }
        return true;
    }

    /**
     * 获取语音播放对象
     *
     * @param context 上下文
     * @return 单例对象
     */
    public static TtsSpeaker getInstance(Context context) {
        if (instance == null) {
            synchronized (TtsSpeaker.class) {
                if (instance == null) {
                    // The application context of the first caller is retained for the singleton's
                    // lifetime, so no Activity is kept; later contexts are ignored.
                    instance = new TtsSpeaker(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * 设置语言
     *
     * @param locale 地区
     */
    public void setLanguage(Locale locale) {
        if (tts != null && locale != null) {
            tts.setLanguage(locale);
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        // Clearing the singleton lets a later getInstance build a new engine instead of returning
        // this one, whose tts is now null.
        instance = null;
    }

    /**
     * 急速时停止当前播放，直接播放新的指令；非急速时距上次调用超过3秒才播放
     *
     * @param currentSpeed 新要播的语
     * @param isUrgent     是否急速播放
     * @return 播放状态
     */
    public boolean speakThrottled(String currentSpeed, boolean isUrgent) {
        //急速播放类型为清除并且播放，非急速为超过三秒播放
        if (isUrgent) {
            speakNow(currentSpeed);
        } else {
            if (System.currentTimeMillis() - lastSpeakTime > 3000) {
                speakNow(currentSpeed);
            }
        }

        // Stamped on every call, spoken or skipped, so the 3 s gap runs from the previous call.
        // With calls at 0 s (spoken), 2 s and 4 s, both later calls are skipped, since each comes
        // only 2 s after the last stamp.
        lastSpeakTime = System.currentTimeMillis();
        return true;
    }

    private boolean speakNow(String speechRes) {
        try {
            this.setLanguage(XJMapSDK.locale);
            // 清除当前的语音，直接播放下一个
            tts.speak(speechRes, TextToSpeech.QUEUE_FLUSH, null);
            return true;
        } catch (Exception e) {
            // A tts left null by release throws NullPointerException at speak, so speaking after
            // release prints a trace and returns false.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 语音初始化监听
     */
    private final class TtsInitListener implements TextToSpeech.OnInitListener {
        @Override
        public void onInit(int i) {
            L.e("初始化结果：", (i == TextToSpeech.SUCCESS) + "");
            //  设置语言
            int result = XJMapSDK.locale != null ? tts.setLanguage(XJMapSDK.locale) : tts.setLanguage(Locale.TAIWAN);

            L.e("是否支持该语言：", (result != TextToSpeech.LANG_NOT_SUPPORTED) + "");
        }
    }
}
