package com.britevio.shared; public class PolicyDeployed {}
