package com.pelvovo.smartmetro.span;
