/*
 * Shows the ID-photo size picker: three vertical lists of IDPhotoSizeBean entries (normal, student
 * and exam), each entry pairing a float size value with a Chinese label. Three header rows switch
 * which list is visible. onCreate looks up views first, then fills and wires each list, then
 * attaches the header listeners, because the later steps use the fields the first step sets.
 * Tapping any entry writes its size and label into the IDPhotoManager singleton, opens
 * IDPhotoSizeTipsActivity and finishes this screen.
 */
package com.melmeno.scannerpro.idphoto;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.melmeno.scannerpro.R;
import com.melmeno.scannerpro.idphoto.adapter.IDPhotoSizeAdapter;
import com.melmeno.scannerpro.idphoto.camera.IDPhotoConstant;
import com.melmeno.scannerpro.idphoto.model.IDPhotoSizeBean;
import com.melmeno.scannerpro.idphoto.util.IDPhotoManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择证件照尺寸的界面
 */
public class IDPhotoActivity extends AppCompatActivity {

    private static final String TAG = "IDPhotoActivity";
    /**
     * The three lists are shown one at a time: each header click sets exactly one of them VISIBLE
     * and the other two GONE.
     */
    private RecyclerView recyclerViewNormal;
    private RecyclerView recyclerViewStudent;
    private RecyclerView recyclerViewExam;
    /**
     * Each list has its own adapter, data list and click listener, though all three listeners do
     * the same thing.
     */
    private IDPhotoSizeAdapter adapter;
    private IDPhotoSizeAdapter adapterStudent;
    private IDPhotoSizeAdapter adapterExam;
    /**
     * Header labels for the three tabs; the selected one is drawn at 18sp bold and the others at
     * 15sp normal.
     */
    private TextView tvNotmal;
    private TextView tvStudent;
    private TextView tvExam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_id_photo_choose_size);
        // Must run first: the list setup methods and initListener dereference the RecyclerView and
        // TextView fields this call assigns, so calling them earlier would throw
        // NullPointerException.
        initView();
        initNormalSizeRecyclerView();
        initStudentSizeRecyclerView();
        initExamSizeRecyclerView();
        initListener();
    }

    private void initListener() {
        // Each of the three header listeners follows the same pattern with a different tab
        // selected. It shows its own list, hides the other two and restyles all three labels, so
        // no bold or enlarged label is left over from the previous choice.
        findViewById(R.id.rl_size_normal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerViewNormal.setVisibility(View.VISIBLE);
                recyclerViewStudent.setVisibility(View.GONE);
                recyclerViewExam.setVisibility(View.GONE);
                // Sizes are in scaled pixels (COMPLEX_UNIT_SP), so they follow the user's
                // font-scale setting.
                tvNotmal.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                tvStudent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                tvExam.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

                tvNotmal.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                tvStudent.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                tvExam.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }
        });
        findViewById(R.id.rl_size_student).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerViewNormal.setVisibility(View.GONE);
                recyclerViewStudent.setVisibility(View.VISIBLE);
                recyclerViewExam.setVisibility(View.GONE);

                tvNotmal.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                tvStudent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                tvExam.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

                tvNotmal.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                tvStudent.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                tvExam.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }
        });
        findViewById(R.id.rl_size_exam).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerViewNormal.setVisibility(View.GONE);
                recyclerViewStudent.setVisibility(View.GONE);
                recyclerViewExam.setVisibility(View.VISIBLE);

                tvNotmal.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                tvStudent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                tvExam.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                tvNotmal.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                tvStudent.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                tvExam.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            }
        });
    }

    private void initView() {
        recyclerViewNormal = findViewById(R.id.recyclerViewIDPhotoNormal);
        recyclerViewStudent = findViewById(R.id.recyclerViewIDPhotoStudent);
        recyclerViewExam = findViewById(R.id.recyclerViewIDPhotoExam);

        tvNotmal = findViewById(R.id.tv_normal);
        tvStudent = findViewById(R.id.tv_student);
        tvExam = findViewById(R.id.tv_exam);

        // The back button only finishes the activity, so nothing is stored in IDPhotoManager on
        // this path.
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initExamSizeRecyclerView() {
        LinearLayoutManager examLinearLayoutManager = new LinearLayoutManager(this);
        examLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        List<IDPhotoSizeBean> examDataList = new ArrayList<>();
        // Some sizes are written as float quotients, for example 1f / 1.4f is about 0.714 and
        // 1.75f / 2.25f about 0.778. Several labels share the same value and differ only in the
        // name passed on.
        examDataList.add(new IDPhotoSizeBean(0.8f, "注会考试"));
        examDataList.add(new IDPhotoSizeBean(1f / 1.4f, "税务师考试"));
        examDataList.add(new IDPhotoSizeBean(1.5f / 1.9f, "会计师(注会)"));
        examDataList.add(new IDPhotoSizeBean(0.75f, "韩语考试"));
        examDataList.add(new IDPhotoSizeBean(0.75f, "日语考试"));
        examDataList.add(new IDPhotoSizeBean(1.75f / 2.25f, "计算机考试"));
        examDataList.add(new IDPhotoSizeBean(1.75f / 2.25f, "公务员考试"));
        examDataList.add(new IDPhotoSizeBean(1.25f / 1.9f, "医护英语"));
        examDataList.add(new IDPhotoSizeBean(2.5f / 3.4f, "商务英语"));
        examDataList.add(new IDPhotoSizeBean(0.68727916f, "学位英语"));
        examDataList.add(new IDPhotoSizeBean(0.68727916f, "英语三级"));
        examDataList.add(new IDPhotoSizeBean(0.7027027f, "英语四六级"));
        examDataList.add(new IDPhotoSizeBean(1f / 1.4f, "特岗教师"));
        examDataList.add(new IDPhotoSizeBean(1f / 1.4f, "幼师资格证"));
        examDataList.add(new IDPhotoSizeBean(1f / 1.4f, "教师证(中小学)"));
        examDataList.add(new IDPhotoSizeBean(0.74418604f, "教师资格证"));
        examDataList.add(new IDPhotoSizeBean(1.75f / 2.25f, "护士证"));
        examDataList.add(new IDPhotoSizeBean(1f / 1.4f, "护士考试"));
        examDataList.add(new IDPhotoSizeBean(1f / 1.4f, "会计师(高级)"));
        examDataList.add(new IDPhotoSizeBean(1f / 1.4f, "会计师(中级)"));
        examDataList.add(new IDPhotoSizeBean(1f / 1.4f, "会计师(初级)"));
        adapterExam = new IDPhotoSizeAdapter();
        adapterExam.setDataList(examDataList);
        recyclerViewExam.setLayoutManager(examLinearLayoutManager);
        recyclerViewExam.setAdapter(adapterExam);
        // Clicking an item hands this listener the tapped entry's size value and label.
        adapterExam.setOnItemClickListener(new IDPhotoSizeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(float idPhotoSize, String sizeName) {
                // The Intent below carries no extras, so the chosen size and label travel to the
                // next screen only through the IDPhotoManager singleton; they must be stored
                // before it starts.
                IDPhotoManager.getInstance().setCurrentIDPhotoSize(idPhotoSize);
                IDPhotoManager.getInstance().setCurrentIDPhotoSizeName(sizeName);
                startActivity(new Intent(IDPhotoActivity.this, IDPhotoSizeTipsActivity.class));
                // finish() takes the picker off the back stack, so leaving the next screen does
                // not return here.
                finish();
            }
        });
    }

    private void initStudentSizeRecyclerView() {
        LinearLayoutManager studentLinearLayoutManager = new LinearLayoutManager(this);
        studentLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        List<IDPhotoSizeBean> studentDataList = new ArrayList<>();
        studentDataList.add(new IDPhotoSizeBean(0.68727916f, "学历证书照"));
        studentDataList.add(new IDPhotoSizeBean(0.68727916f, "学士学位照"));
        studentDataList.add(new IDPhotoSizeBean(0.75f, "成人自考"));
        // 82/108f divides an int by a float literal, so Java uses float division and the result is
        // about 0.759, not an integer 0; likewise 26/32f gives 0.8125.
        studentDataList.add(new IDPhotoSizeBean(82/108f, "高考报名照"));
        studentDataList.add(new IDPhotoSizeBean(0.7132988f, "毕业照(初中)"));
        studentDataList.add(new IDPhotoSizeBean(0.7132988f, "毕业照(高中)"));
        studentDataList.add(new IDPhotoSizeBean(0.7132988f, "毕业照(大学)"));
        studentDataList.add(new IDPhotoSizeBean(26/32f, "入学照(幼儿)"));
        studentDataList.add(new IDPhotoSizeBean(26/32f, "入学照(初中)"));
        // 1 / 1.4f is also float division, about 0.714, the same value several exam entries use.
        studentDataList.add(new IDPhotoSizeBean(1 / 1.4f, "入学照(小学)"));
        studentDataList.add(new IDPhotoSizeBean(26/32f, "入学照(大学)"));
        studentDataList.add(new IDPhotoSizeBean(26/32f, "学生照(中、小学)"));
        adapterStudent = new IDPhotoSizeAdapter();
        adapterStudent.setDataList(studentDataList);
        recyclerViewStudent.setLayoutManager(studentLinearLayoutManager);
        recyclerViewStudent.setAdapter(adapterStudent);
        // Same handler as the exam list: it stores the value and label, opens the tips screen and
        // closes this one.
        adapterStudent.setOnItemClickListener(new IDPhotoSizeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(float idPhotoSize, String sizeName) {
                IDPhotoManager.getInstance().setCurrentIDPhotoSize(idPhotoSize);
                IDPhotoManager.getInstance().setCurrentIDPhotoSizeName(sizeName);
                startActivity(new Intent(IDPhotoActivity.this, IDPhotoSizeTipsActivity.class));
                finish();
            }
        });
    }

    private void initNormalSizeRecyclerView() {
        LinearLayoutManager recyclerViewlinearLayoutManager = new LinearLayoutManager(this);
        recyclerViewlinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        List<IDPhotoSizeBean> dataList = new ArrayList<>();
        // This list takes its values from IDPhotoConstant rather than inline numbers; the labels
        // are paired with the constants in the order of their names.
        dataList.add(new IDPhotoSizeBean(IDPhotoConstant.ID_PHOTO_SIZE_1, "一寸照"));
        dataList.add(new IDPhotoSizeBean(IDPhotoConstant.ID_PHOTO_SIZE_2, "二寸照"));
        dataList.add(new IDPhotoSizeBean(IDPhotoConstant.ID_PHOTO_SIZE_3, "三寸照"));
        dataList.add(new IDPhotoSizeBean(IDPhotoConstant.ID_PHOTO_SIZE_4, "四寸照"));
        dataList.add(new IDPhotoSizeBean(IDPhotoConstant.ID_PHOTO_SIZE_1_SMALL, "小一寸"));
        dataList.add(new IDPhotoSizeBean(IDPhotoConstant.ID_PHOTO_SIZE_2_SMALL, "小二寸"));
        dataList.add(new IDPhotoSizeBean(IDPhotoConstant.ID_PHOTO_SIZE_1_BIG, "大一寸"));
        dataList.add(new IDPhotoSizeBean(IDPhotoConstant.ID_PHOTO_SIZE_2_BIG, "大二寸"));

        adapter = new IDPhotoSizeAdapter();
        adapter.setDataList(dataList);
        recyclerViewNormal.setLayoutManager(recyclerViewlinearLayoutManager);
        recyclerViewNormal.setAdapter(adapter);
        // Whichever list the tap comes from, only the size value and label reach IDPhotoManager;
        // which list it came from is not recorded.
        adapter.setOnItemClickListener(new IDPhotoSizeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(float idPhotoSize, String sizeName) {
                IDPhotoManager.getInstance().setCurrentIDPhotoSize(idPhotoSize);
                IDPhotoManager.getInstance().setCurrentIDPhotoSizeName(sizeName);
                startActivity(new Intent(IDPhotoActivity.this, IDPhotoSizeTipsActivity.class));
                finish();
            }
        });
    }


}
