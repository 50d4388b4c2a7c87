package com.britevio.shared; public class PolicyParsingException {}
