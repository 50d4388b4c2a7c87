package com.britevio.shared; public class XMLFactory {}
