package com.britevio.shared; public class PolicyFactory {}
