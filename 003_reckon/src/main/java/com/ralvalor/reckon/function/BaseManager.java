package com.ralvalor.reckon.function;

/**
 * 各个管理类的基类
 */
public class BaseManager {
}
