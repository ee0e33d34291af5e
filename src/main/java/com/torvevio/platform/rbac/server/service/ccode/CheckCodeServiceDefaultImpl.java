/*
 * Produces login captcha images and checks answers against them. generate asks ValidateCodeService
 * to create a code for the user under the fixed "loginCheck" subsystem. It then draws that code
 * onto a light-grey canvas with randomly coloured italic characters, ten random lines and noise
 * dots, and encodes the result as PNG bytes. generateByBase64 wraps those bytes in Base64. match
 * hands the user's answer back to the same service under the same subsystem, so a code has to be
 * generated before it can be matched.
 */
package com.torvevio.platform.rbac.server.service.ccode;

import com.torvevio.platform.security.sdk.service.vcode.ValidateCodeService;
import com.torvevio.platform.security.sdk.service.vcode.ValidateCodeType;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Random;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class CheckCodeServiceDefaultImpl implements CheckCodeService {

    /**
     * generate and match both pass this key, which pairs a user's stored code with the later
     * check.
     */
    private static final String CHECKCODE_SUBSYSTEM = "loginCheck";
    private static final Logger LOGGER = LoggerFactory.getLogger(CheckCodeServiceDefaultImpl.class);

    @Autowired
    private ValidateCodeService validateCodeService;

    @Override
    public byte[] generate(String userid, int size, int width, int height) {
        String currentCode = validateCodeService.generate(userid, CHECKCODE_SUBSYSTEM, size, ValidateCodeType.IGNORE_CHAR, 300 * 1000);
        int currentSize = currentCode.length();
        BufferedImage buffImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = buffImg.createGraphics();
        // 首先画出验证码字符的图案
        graphics.setColor(new Color(240, 240, 240));// 设置背景颜色淡灰色
        graphics.fillRect(0, 0, width, height);//填充矩形
        // Font size and baseline are both three quarters of the height: for height 40 the font is
        // 30 and every glyph is drawn with its baseline at y=30.
        Font currentFont = new Font("Arial", Font.ITALIC, (int) (height * 0.75f));
        graphics.setFont(currentFont);// 设置字体
        // Splits the width into size+2 slots and leaves the first and last slots empty as margins:
        // width 120 with a 4-character code gives 20, so characters start at x=20, 40, 60 and 80.
        int preWidth = width / (currentSize + 2);
        for (int index = 0; index < currentSize; index++) {
            Character currentChar = currentCode.charAt(index);
            graphics.setColor(getRandomColor());//随机颜色
            graphics.drawString(currentChar.toString(), (index + 1) * preWidth, (int)(height * 0.75));//字符的起点X坐标,Y坐标
        }
        // 添加随机因素分散识别难度
        Random pointRandom = new Random();
        // 画上10条干扰线条
        for (int i = 0; i < 10; i++) {
            graphics.setColor(getRandomColor());
            // Each line starts in the upper-left quarter of the image and ends anywhere in it;
            // width and height must be at least 2, or nextInt receives 0 and throws.
            graphics.drawLine(
                    pointRandom.nextInt(width / 2),
                    pointRandom.nextInt(height / 2),
                    pointRandom.nextInt(width),
                    pointRandom.nextInt(height)
            );
        }
        // 最后画上干扰点
        int many = width * height / 3;
        // One single-pixel dot for every three pixels of area, e.g. 120×40 gives 1600 dots, and a
        // dot may land on one already drawn.
        for (int i = 0; i < many; i++) {
            graphics.setColor(getRandomColor());
            graphics.fillRect(pointRandom.nextInt(width), pointRandom.nextInt(height), 1, 1);
        }
        graphics.dispose();
        byte[] result = null;
        try (
                ByteArrayOutputStream boutput = new ByteArrayOutputStream();
                BufferedOutputStream bos = new BufferedOutputStream(boutput);
        ) {
            ImageIO.write(buffImg, "png", bos);
            bos.flush();
            result = boutput.toByteArray();
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        return result;
    }

    @Override
    public String generateByBase64(String userid, int size, int width, int height) {
        byte[] contents = this.generate(userid, size, width, height);
        if (contents == null) {
            return null;
        }
        // Uses the basic Base64 encoder, which adds no line breaks to the output.
        return Base64.getEncoder().encodeToString(contents);
    }

    @Override
    public boolean match(String userid, String original) {
        // A blank account or a blank answer is rejected here without consulting the stored code.
        if (StringUtils.isBlank(userid)) {
            return false;
        }
        if (StringUtils.isBlank(original)) {
            return false;
        }
        return validateCodeService.match(userid, CHECKCODE_SUBSYSTEM, original);
    }

    /**
     * 产生随机颜色
     */
    private Color getRandomColor() {
        Random random = new Random();
        int r = random.nextInt(255);
        int g = random.nextInt(255);
        int b = random.nextInt(255);
        return new Color(r, g, b);
    }
}
