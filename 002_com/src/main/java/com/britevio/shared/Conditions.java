package com.britevio.shared; public class Conditions {}
