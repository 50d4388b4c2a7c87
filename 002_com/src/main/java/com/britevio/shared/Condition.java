package com.britevio.shared; public class Condition {}
