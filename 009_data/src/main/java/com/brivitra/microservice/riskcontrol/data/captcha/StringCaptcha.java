/*
 * Four-character text captcha that is drawn as a noisy, distorted PNG and returned as Base64.
 * doGenerate picks characters from SEED_CHAR with SecureRandom, and doValid compares two codes
 * without regard to case. getImage paints each character at a random height and in a random color,
 * warps rows and columns, adds lines and dots, then encodes the image. The constructor that takes
 * a code builds a comparison captcha that is already stamped with the current time.
 */
package com.brivitra.microservice.riskcontrol.data.captcha;

import com.alibaba.fastjson.annotation.JSONField;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;
import java.util.Random;

import javax.imageio.ImageIO;

import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;

@Slf4j
@NoArgsConstructor
public class StringCaptcha extends AbstractCaptcha<String> {

    /**
     * Digits 1 to 9 and the uppercase letters, with no 0. That is 35 symbols, so four positions
     * give 35^4 = 1,500,625 possible codes.
     */
    private char SEED_CHAR[] = {'1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};

    /**
     * Wraps text typed by a user. createTime is set so that isExpire on this object does not
     * throw.
     */
    public StringCaptcha(String code) {
        this.code = code;
        this.createTime = new Date();
    }

    @Override
    public void doGenerate() {

        Random random = new SecureRandom();
        // Resetting to empty before appending means a second generate replaces the code instead of
        // extending it.
        this.code = "";
        final int captchaLength = 4;
        for (int i = 0; i < captchaLength; i++) {
            char randomChar = SEED_CHAR[random.nextInt(SEED_CHAR.length)];
            this.code += randomChar;
        }
    }

    @Override
    public boolean doValid(Captcha<String> other) {
        if (other == null) {
            throw new IllegalArgumentException("other is null!");
        }

        // Both sides must be non-blank and are upper-cased before comparing, so "ab3x" matches
        // "AB3X". A blank value on either side always fails.
        return !StringUtils.isBlank(this.code) && !StringUtils.isBlank(other.get()) && this.code.toUpperCase().equals(other.get().toUpperCase());
    }

    /**
     * 验证码画面大小
     */
    private final int IMAGE_WIDTH = 100;
    private final int IMAGE_HEIGHT = 40;

    @JSONField(serialize = false)
    @Override
    public String getImage() {

        // Uses the overridden isGenerated, so a code that is empty or only whitespace also blocks
        // drawing.
        if (!this.isGenerated()) {
            throw new IllegalStateException("请先生成验证码，再获取验证码图片");
        }
        //宽度
        int width = IMAGE_WIDTH;
        //高度
        int height = IMAGE_HEIGHT;
        //生成图片
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        //得到图形上下文
        Graphics graphics = image.getGraphics();
        //随机产生类
        Random random = new Random();
        //背景色
        Color backgroundColor = Color.WHITE;
        graphics.setColor(backgroundColor);

        graphics.fillRect(0, 0, width, height);

        //显示验证码

        final double sizeRate = 0.8;
        final double rise = 0.3;
        final double tall = 0.6;
        final double left = 0.8;
        // The font size is 80% of the height: 40 * 0.8 = 32 px.
        int captchaSize = (int) (height * sizeRate);
        int fontX = 0;
        int fontY = captchaSize;
        graphics.setFont(new Font("SansSerif", Font.PLAIN, captchaSize));
        for (int i = 0; i < get().length(); i++) {
            // The baseline lands between 0.6 and 0.9 of the height, which is 24 to 36 px for a 40
            // px image.
            fontY = (int) ((Math.random() * rise + tall) * height);//y坐标,使每个字的高度不一样.
            graphics.setColor(getRandomColor());
            graphics.drawString(get().charAt(i) + "", fontX, fontY);
            // Advances by the per-character share of the width, 100 / 4 = 25, times 0.8 to 1.1,
            // which gives about 20 to 27 px. The compound assignment truncates the result to int.
            fontX += width / get().length() * (Math.random() * rise + left);//字与字的x坐标
        }

        // Warping happens after the text is drawn so the glyphs are bent, while the lines and dots
        // added afterwards stay straight.
        this.shearX(graphics, width, height);
        this.shearY(graphics, width, height);

        final int interLineRange = 4;
        // Draws 4 to 7 interference lines.
        int interLineCount = interLineRange + random.nextInt(interLineRange);

        // All lines share one start x (0 to 3) and one end x (97 to 100). Only their y values
        // change from line to line.
        int xStart = random.nextInt(interLineRange);
        int yStart = 0;
        int xEnd = width - random.nextInt(interLineRange);
        int yEnd = 0;
        for (int i = 0; i < interLineCount; i++) {
            Color lineColor = getRandomColor();
            graphics.setColor(lineColor);
            // The bound is the height minus 0 to 3, so y always stays within 0 to 39.
            yStart = random.nextInt(height - random.nextInt(interLineRange));
            yEnd = random.nextInt(height - random.nextInt(interLineRange));
            graphics.drawLine(xStart, yStart, xEnd, yEnd);
        }
        //产生噪点
        float noiseSpotRate = 0.05f;
        // 5% of 100 × 40 pixels gives 200 single-pixel dots, which are written directly to the
        // image rather than through graphics.
        int noiseSpotNum = (int) (noiseSpotRate * width * height);
        for (int i = 0; i < noiseSpotNum; i++) {
            //产生随机x坐标
            int noiseSpotX = random.nextInt(width);
            //产生随机y坐标
            int noiseSpotY = random.nextInt(height);
            //产生随机颜色
            int noiseSpotRGB = getRandomColor().getRGB();
            image.setRGB(noiseSpotX, noiseSpotY, noiseSpotRGB);
        }
        graphics.dispose();

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", stream);
            byte[] bytes = stream.toByteArray();
            // encodeToString gives a single continuous Base64 string without line breaks.
            return Base64.getEncoder().encodeToString(bytes);
        } catch (IOException e) {
            // A failed write is logged and the method falls through to return null instead of
            // throwing.
            log.error("绘制验证码图片失败", e);
        }
        return null;
    }

    @Override
    protected boolean isGenerated() {
        // Overrides the base null test so that a blank code also counts as not generated.
        return !StringUtils.isBlank(this.code);
    }

    public String getCode() {
        return this.code;
    }

    private Color getRandomColor() {
        // Nine fixed colors that do not include the white background.
        Color[] colors = {Color.BLACK, Color.BLUE, Color.CYAN, Color.GRAY, Color.GREEN, Color.MAGENTA, Color.ORANGE, Color.PINK, Color.RED};

        Random random = new Random();
        return colors[random.nextInt(colors.length)];
    }

    /**
     * 设置图片扭曲
     */
    private void shearX(Graphics graphics, int w1, int h1) {


        final int period = 2;
        final int frames = 1;
        Random random = new Random();
        // phase is 0 or 1 and shifts where the wave starts.
        int phase = random.nextInt(2);

        for (int i = 0; i < h1; i++) {

            // The amplitude is period >> 1 = 1, and the wave advances half a radian per row. Each
            // row is copied onto itself, moved sideways by d cast to int.
            double d = (period >> 1)
                    * Math.sin((double) i / period
                    + (2.2831853071795862D * phase)
                    / frames);
            graphics.copyArea(0, i, w1, 1, (int) d, 0);

        }


    }

    /**
     * 设置图片扭曲
     */
    private void shearY(Graphics graphics, int w1, int h1) {


        final int period = 2;
        final int frames = 1;
        Random random = new Random();
        int phase = random.nextInt(2);

        // Applies the same wave column by column, moving each column vertically.
        for (int i = 0; i < w1; i++) {
            double d = (period >> 1)
                    * Math.sin((double) i / period
                    + (2.2831853071795862D * phase)
                    / frames);
            graphics.copyArea(i, 0, 1, h1, 0, (int) d);
        }


    }
}
