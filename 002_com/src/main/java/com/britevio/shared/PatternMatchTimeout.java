package com.britevio.shared; public class PatternMatchTimeout {}
