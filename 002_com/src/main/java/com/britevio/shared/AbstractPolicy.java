package com.britevio.shared; public class AbstractPolicy {}
