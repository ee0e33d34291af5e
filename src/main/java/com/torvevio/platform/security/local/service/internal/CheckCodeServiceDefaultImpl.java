/*
 * Builds a login image check code. generate asks ValidateCodeService for a code under the
 * "loginCheck" subsystem with an expiry of 300000, draws it on a light grey canvas, adds ten
 * random lines and random dots, and returns PNG bytes. generateByBase64 wraps those bytes as
 * Base64 text. match sends user input to the same service under the same subsystem, so a code must
 * be generated for a userid before it can match.
 */
package com.torvevio.platform.security.local.service.internal;

import com.torvevio.platform.security.sdk.service.ccode.CheckCodeService;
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
	private static final String CHECKCODE_SUBSYSTEM = "loginCheck";
	
	private static final Logger LOGGER = LoggerFactory.getLogger(CheckCodeServiceDefaultImpl.class);

	@Autowired
	private ValidateCodeService validateCodeService;
	
	@Override
	public byte[] generate(String userid, int size, int width, int height) {
		String currentCode = this.validateCodeService.generate(userid, CHECKCODE_SUBSYSTEM, size, 
				ValidateCodeType.IGNORE_CHAR, 300000);
		// Characters are laid out by the returned code's length, which need not equal the
		// requested size.
		int currentSize = currentCode.length();
		BufferedImage buffImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = buffImg.createGraphics();
		graphics.setColor(new Color(240, 240, 240));
		graphics.fillRect(0, 0, width, height);
		// Font size and baseline are both 75% of the height; a height of 40 gives size 30 and
		// baseline y = 30.
		Font currentFont = new Font("Arial", Font.ITALIC, (int) (height * 0.75f));
		graphics.setFont(currentFont);
		// Splits the width into length + 2 slots, leaving one empty slot at each side; width 120
		// with 4 characters gives 20, drawing at x = 20, 40, 60, 80.
		int preWidth = width / (currentSize + 2);
		for(int index=0; index<currentSize; index++) {
			Character currentChar = currentCode.charAt(index);
			graphics.setColor(this.getRandomColor());
			graphics.drawString(currentChar.toString(), (index + 1) * preWidth, (int) (height * 0.75));
		}
		//在原有的基础上，添加干扰线
		Random pointRandom = new Random();
		for(int i=0; i<10; i++) {
			graphics.setColor(this.getRandomColor());
			// nextInt needs a positive bound, so a width or height below 2 throws
			// IllegalArgumentException here.
			graphics.drawLine(pointRandom.nextInt(width / 2), pointRandom.nextInt(height / 2),
					pointRandom.nextInt(width), pointRandom.nextInt(height));
		}
		//再此基础上，添加噪点
		int many = width * height / 3;
		for(int i=0; i<many; i++) {
			graphics.setColor(this.getRandomColor());
			//每个噪点为1x1像素
			graphics.fillRect(pointRandom.nextInt(width), pointRandom.nextInt(height), 1, 1);
		}
		graphics.dispose();
		byte[] result = null;
		try(ByteArrayOutputStream boutput = new ByteArrayOutputStream();
				BufferedOutputStream bos = new BufferedOutputStream(boutput)){
			ImageIO.write(buffImg, "png", bos);
			result = boutput.toByteArray();
		} catch (IOException e) {
			// The IOException is logged and rethrown unchecked, so generate returns bytes or
			// throws.
			LOGGER.error(e.getMessage(), e);
			//尝试抛出异常
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		return result;
	}

	public String generateByBase64(String userid, int size, int width, int height) {
		byte[] contents = this.generate(userid, size, width, height);
		if(contents == null) {
			//当前为空
			return null;
		}
		return Base64.getEncoder().encodeToString(contents);
	}

	public boolean match(String userid, String original) {
		// Blank userid or input returns false without calling the service.
		if(StringUtils.isBlank(userid)) {
			return false;
		}
		if(StringUtils.isBlank(original)) {
			return false;
		}
		return this.validateCodeService.match(userid, CHECKCODE_SUBSYSTEM, original);
	}
	
	private Color getRandomColor() {
		Random random = new Random();
		// nextInt(255) gives 0 to 254 for each channel.
		int r = random.nextInt(255);
		int g = random.nextInt(255);
		int b = random.nextInt(255);
		return new Color(r, g, b);
	}
}
