/*
 * Declares four Retrofit POST endpoints for registering a company owner, an individual owner, an
 * agent or a student. Each endpoint takes one request body class nested here. Gson, the converter
 * that ServiceManager.getServiceHandler installs, writes each public field under its own
 * snake_case name, so a field's name is its JSON key. Each call reads the reply as
 * ResponseWrapper<Model>, so only the inherited status inside data and the string error map are
 * kept.
 */
package com.meldetec.gangpiaojia.service;

import com.meldetec.gangpiaojia.service.model.Address;
import com.meldetec.gangpiaojia.service.model.Model;
import com.meldetec.gangpiaojia.service.model.ResponseWrapper;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface RegistrationService {

    /**
     * The path has no leading slash, so it is resolved under the base URL: this posts to apiRoot()
     * followed by register/company_owner.
     */
    @POST("register/company_owner")
    Call<ResponseWrapper<Model>> postCompanyOwner(@Body CompanyOwner owner);

    /**
     * Fields are public and plain, so renaming one changes the key the server receives.
     */
    class CompanyOwner {

        public String company_br_number;
        public String company_email;
        public String company_name_en;
        public String company_name_zh;
        public String company_phone_no;
        public String email;
        public String name_en;
        public String name_zh;
        public String role;
        /**
         * Created here so the constructor can fill line1 without a null check. Gson skips null
         * fields by default but writes primitives, so the nested address also carries id, every
         * region id, status and both coordinates as 0.
         */
        public Address company_address = new Address();

        /**
         * Every argument is a String, so a swapped argument still compiles and is sent under the
         * wrong key.
         */
        public CompanyOwner (String companyBrNumber, String companyEmail, String companyNameEn, String companyNameZh, String companyPhoneNo, String email, String nameEn, String nameZh, String role,
                            String address_line1) {

            // This works because field initializers run before the constructor body; only line1 of
            // the address is set.
            this.company_address.line1 = address_line1;
            this.company_br_number = companyBrNumber;
            this.company_email = companyEmail;
            this.company_name_en = companyNameEn;
            this.company_name_zh = companyNameZh;
            this.company_phone_no = companyPhoneNo;
            this.email = email;
            this.name_en = nameEn;
            this.name_zh = nameZh;
            this.role = role;
        }

    }

    @POST("register/individual_owner")
    Call<ResponseWrapper<Model>> postIndividualOwner(@Body IndividualOwner owner);

    /**
     * Unlike CompanyOwner, this body carries no address, and ids such as annual_income_id travel
     * as strings.
     */
    class IndividualOwner {

        public String annual_income_id;
        public String email;
        public String id_card_no;
        public String job_title;
        public String n_owned_property;
        public String name_en;
        public String name_zh;
        public String occupation;
        public String gender;
        public String role;

        /**
         * ownedPropertyNo is sent as the string n_owned_property. All ten parameters are Strings,
         * so changing their order breaks callers silently.
         */
        public IndividualOwner (String annualIncomeId, String email, String idCardNo, String jobTitle,
                                String ownedPropertyNo, String nameEn, String nameZh, String occupation, String gender, String role) {

            this.annual_income_id = annualIncomeId;
            this.email = email;
            this.id_card_no = idCardNo;
            this.job_title = jobTitle;
            this.n_owned_property = ownedPropertyNo;
            this.name_en = nameEn;
            this.name_zh = nameZh;
            this.occupation = occupation;
            this.gender = gender;
            this.role = role;
        }

    }

    @POST("register/agent")
    Call<ResponseWrapper<Model>> postAgent(@Body Agent agent);

    /**
     * responsible_district_id is sent as a string, not as a number.
     */
    class Agent {

        public String company_name_en;
        public String company_name_zh;
        public String email;
        public String license_number;
        public String name_en;
        public String name_zh;
        public String responsible_district_id;
        public String role;

        public Agent(String companyNameEn, String companyNameZh, String email, String licenseNo, String nameEn, String nameZh, String responsibleDistrictId, String role) {

            this.company_name_en = companyNameEn;
            this.company_name_zh = companyNameZh;
            this.email = email;
            this.license_number = licenseNo;
            this.name_en = nameEn;
            this.name_zh = nameZh;
            this.responsible_district_id = responsibleDistrictId;
            this.role = role;
        }
    }

    @POST("register/student")
    Call<ResponseWrapper<Model>> postStudent(@Body Student student);

    /**
     * The only body that takes ready-built Address objects, for both address and hometown.
     */
    class Student {

        public String institution_id;
        public String arrival_date;
        public String birthday;
        public String degree_id;
        public String description;
        public String email;
        public String gender;
        public String major;
        public String name_zh;
        public String nickname;
        public String occupation;
        public String remark;
        public String role;
        public String wechat;
        public String weibo;

        /**
         * Taken as passed: under Gson's default settings a null here is left out of the JSON
         * rather than sent as null.
         */
        public Address address;
        public Address hometown;

        /**
         * Fifteen String parameters come first, so arguments in the wrong order still compile and
         * end up under the wrong keys.
         */
        public Student(String institutionId, String arrivalDate, String birthday, String degreeId,
                       String description, String email, String gender,
                       String major, String name_zh, String nickname,
                       String occupation, String remark, String role, String wechat, String weibo,
                       Address address, Address hometown) {
            this.institution_id = institutionId;
            this.arrival_date = arrivalDate;
            this.birthday = birthday;
            this.degree_id = degreeId;
            this.description = description;
            this.email = email;
            this.gender = gender;
            this.major = major;
            this.name_zh = name_zh;
            this.nickname = nickname;
            this.occupation = occupation;
            this.remark = remark;
            this.role = role;
            this.wechat = wechat;
            this.weibo = weibo;
            this.address = address;
            this.hometown = hometown;
        }
    }

}
