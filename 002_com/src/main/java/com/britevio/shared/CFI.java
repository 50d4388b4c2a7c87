package com.britevio.shared; public class CFI {}
