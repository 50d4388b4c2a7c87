package com.britevio.shared; public class AbstractConditions<T> {}
