package com.britevio.shared; public class PatternMatchResult {}
