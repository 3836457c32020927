package com.renbevik.dhvac.unosense.tools;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.renbevik.dhvac.unosense.R;

/**
 * 創建 Label:
 * 1.frequency = 1.5f, float Wave 波率 預設1.5
 * 2.minAmplitude = 0.0f, float 最低的 Amplitude 波動率 0.0
 * 3.phaseSpeed = 0.15f, float 每一個 Wave 偏移率 0.15
 * 4.phaseOffset = 0.0f, float 第一個Wave 偏移率 0
 * 5.minHeight = 0.0f, float 最下面那條 line 的高度 0.0
 * 6.waveColor = color,int 線條顏色
 * 7.heightDivisor = 2.0f, float 折半點
 * 8.waveCount=2, int 波動的次數
 */
public class SiriWaveView extends View{


    //wave 数量
    private int waveCount=2;


    //wave路径
    private Path wavePath;
    //穿的画笔
    private Paint wavePaint;


    //当前相位
    private float phase;
    //波率
    private float frequency=1.5f;
    //最小的 Amplitude
    private float minAmplitude = 0.0f;
    //每一个 wave 的位移
    private float phaseSpeed = 0.15f;
    //第一个 wave 的位移
    private float phaseOffset = 0.0f;
    //波点为 0 的线条高度
    private float minHeight = 0.0f;


    //绘画颜色
    private int waveColor;
    //绘画折半的点
    private float heightDivisor = 2.0f;
    /**
     * onDraw sets amplitude to max(defaultAmplitude, minAmplitude) each frame, so the animator's
     * values only trigger redraws.
     */
    private float defaultAmplitude = 1.0f;
    private float amplitude;


    public SiriWaveView(Context context) {
        super(context);
        // In edit mode nothing is initialised: no path, paint or animation exists.
        if (!this.isInEditMode()) {
            initAttributes(context, null);
        }
    }


    public SiriWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!this.isInEditMode()) {
            initAttributes(context, attrs);
        }
    }


    public SiriWaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!this.isInEditMode()) {
            initAttributes(context, attrs);
        }
    }


    //Animation动画控制Ampitude变化
    ObjectAnimator amplitudeAnimator;

    private void startAnimation() {
        //启动动画
        if (amplitudeAnimator == null) {
            //控制波浪的 height 为 1
        	amplitudeAnimator = ObjectAnimator.ofFloat(this, "amplitude",1);
            // The animator repeats until stopAnimation is called.
            amplitudeAnimator.setRepeatCount(ObjectAnimator.INFINITE);

        }
        //判断动画状态
        if (!amplitudeAnimator.isRunning()) {
            amplitudeAnimator.start();
        }
    }

    //get震幅
    public float getAmplitude(){
        return amplitude;
    }

    //start时动画监听更新震幅
    public void setAmplitude(float amplitude){
        this.amplitude = amplitude;
        this.invalidate();
    }

    //停止监听
    public void stopAnimation() {
        if (amplitudeAnimator != null) {
            amplitudeAnimator.removeAllListeners();
            // end() then cancel() stops the animation. The listeners are already removed, so
            // neither call notifies anyone.
            amplitudeAnimator.end();
            amplitudeAnimator.cancel();
        }
    }


    private int currentStrokeWidth = 3;


    /**
     * scYPos equals baseLineYPositon, so highestLevage always equals minHeight, and a minHeight of
     * 0 draws a flat line. With waveCount 2, num 0 gives kx 1.0 and num 1 gives kx 0.25.
     */
    void drawWave(int num){
        //获取View的高
        int viewHeight = getHeight();
        //定义线 y 軸 位置
        float baseLineYPositon = viewHeight /heightDivisor;
        // 宽
        int w = getWidth();
        // 中点 的X 值
        float scXPos = w /2f;
        // 中点 的y 值
        float scYPos = baseLineYPositon / 1f;
        // 高
        float highestLevage = scYPos - (baseLineYPositon - minHeight);
        //刷选k 值
        float kws = (1 - num / (float) waveCount);
        //新的ampt of view
        float kx = 1.5f * kws - 0.5f;
        float ampt = amplitude *kx;
        double alphaW = Math.min(1.0,kws/3*2 + 1/3f);

        // Each call appends one subpath of w points. The parabola factor is 0 at i = 0 and 1 at i
        // = w/2, so the wave tapers toward the left edge.
        for (int i = 0; i < w; i++) {
                //比例值
                float aa= (i / (float) w);
                // 表达值:中点为 1,两端为 0 的抛物线
                final float x = (float) (-Math.pow(1 / scXPos * (i - scXPos), 2) + 1);
                //根据表达值设定
                float y = (float) (x * highestLevage * ampt * Math.sin(2 * Math.PI * aa * frequency + phase + phaseOffset) + scYPos);
                if (i == 0) {
                    //起始位置路径
                    wavePath.moveTo(i, y);
                } else {
                    //剩下的路径为 line 到 指定的位置
                    wavePath.lineTo(i, y);
                }

        }
    }


    /**
     * An unset color keeps 0, which is transparent.
     */
    public void initAttributes(Context context,AttributeSet attrs){
        //取得 attrs 的值
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SiriWaveView);
        //波率 默认为1.5
        frequency = attributes.getFloat(R.styleable.SiriWaveView_frequency, frequency);
        //波动最小的倍率 默认为 0.0
        minAmplitude = attributes.getFloat(R.styleable.SiriWaveView_minAmplitude, minAmplitude);
        //每次绘制时相位增加的值
        phaseSpeed = attributes.getFloat(R.styleable.SiriWaveView_phaseSpeed, phaseSpeed);
        //第一个 wave 的位移
        phaseOffset = attributes.getFloat(R.styleable.SiriWaveView_phaseOffset, phaseOffset);
        // 最下面那条 line 的高度
        minHeight = attributes.getDimension(R.styleable.SiriWaveView_minHeight, minHeight);
        // 线的颜色
        waveColor = attributes.getColor(R.styleable.SiriWaveView_waveColor, waveColor);
        // 偏移的 点
        heightDivisor = attributes.getFloat(R.styleable.SiriWaveView_heightDivisor, heightDivisor);
        // wave 数量
        waveCount = attributes.getInteger(R.styleable.SiriWaveView_waveCount, waveCount);

        //创建反正所属数据的 path
        wavePath = new Path();
        //创建设定参数的画笔
        wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        //画出 paint 的 线条
        wavePaint.setStyle(Paint.Style.STROKE);
        //画笔设定
        wavePaint.setColor(waveColor);
        // The TypedArray is recycled only after every read.
        attributes.recycle();
        //创建动画
        startAnimation();
    }


    /**
     * The phase advances per frame, not per unit of time, so wave speed follows the redraw rate.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Edit mode initialised nothing, so there is no path to draw.
        if (this.isInEditMode()) {
            return;
        }
        //每次呼叫此 function 先 reset  path的 位置
        wavePath.reset();

        //开始绘制 wave 每次开始绘制时 相位值 Phase均 增值
        phase += this.phaseSpeed;
        // 基于 放大倍率 与 固定的 倍率
        amplitude = Math.max(defaultAmplitude,minAmplitude);
        // The stroke width drops by 2 per wave: 8, 6, 4, 2, 0.
        currentStrokeWidth = 8;

        for (int i = 0; i < waveCount; i++) {
            wavePaint.setStrokeWidth(currentStrokeWidth);
            currentStrokeWidth-=2;
            //计算下一条 wave 的路径
            drawWave(i);
            // drawWave(i) appends to the path first, so stroke k covers waves 0..k.
            canvas.drawPath(wavePath, wavePaint);
        }

    }


    /**
     * onDraw resets the width for each wave, so this value lasts only until the next frame.
     */
    public void setStrokeWidth(float width) {
        wavePaint.setStrokeWidth(width);
        this.invalidate();
    }


    public void setWaveColor(int color) {
        this.wavePaint.setColor(color);
        this.invalidate();
    }
}
