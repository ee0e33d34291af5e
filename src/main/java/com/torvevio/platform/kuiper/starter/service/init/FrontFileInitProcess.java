/*
 * Makes sure two front-end script records exist, submitValidateBefore() and submitBefore(), each
 * with the body next(). doProcess reports work only while at least one of them is missing. init
 * then creates only the missing ones, inside a single transaction.
 */
package com.torvevio.platform.kuiper.starter.service.init;

import com.torvevio.platform.common.service.init.InitProcessService;
import com.torvevio.platform.kuiper.starter.service.FrontFileSevice;

import javax.transaction.Transactional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 前端公共JS初始化
 *
 */
@Component(value = "FrontFileInitProcess")
public class FrontFileInitProcess implements InitProcessService {

    @Autowired
    private FrontFileSevice frontFileSevice;

    //提交前验证
    private static final String SCRIPT_ONE = "submitValidateBefore()";

    private static final String SCRIPT_TWO = "submitBefore()";

    @Override
    public boolean doProcess() {
        // Returns true when either script is missing, and false only when both already exist.
        return frontFileSevice.findByName(SCRIPT_ONE) == null || frontFileSevice.findByName(SCRIPT_TWO) == null;
    }

    @Transactional
    @Override
    public void init() {
        // Each script is checked on its own, so if one already exists the other can still be
        // created.
        if(frontFileSevice.findByName(SCRIPT_ONE)==null){
            initFrontFileOne();
        }
        if(frontFileSevice.findByName(SCRIPT_TWO)==null){
            initFrontFileTwo();
        }
    }

    private void initFrontFileOne() {
        // The name in this JSON repeats SCRIPT_ONE, which is the value the existence checks look
        // up, so the two strings must stay equal.
        String frontFileEntityStr = "{\"name\":\"submitValidateBefore()\",\"fileDesc\":\"提交之前验证\"}";
        String fileContent = "next()";
        frontFileSevice.create(frontFileEntityStr, fileContent);
    }

    private void initFrontFileTwo(){
        // The name here must likewise match SCRIPT_TWO for the check in init to find the record
        // later.
        String frontFileEntityStr = "{\"name\":\"submitBefore()\",\"fileDesc\":\"提交之前\"}";
        String fileContent = "next()";
        frontFileSevice.create(frontFileEntityStr, fileContent);
    }

}
